/*
 * Runs a fixed list of actions in list order, as one invocable function.
 */
package flipboard.gui.board

class RunAllActions(private val actions: List<() -> Unit>) : () -> Unit {
    override fun invoke() {
        for (action in actions) {
            action()
        }
    }
}
