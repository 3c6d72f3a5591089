package flipboard.gui

/**
 * An option of a popup menu.
 *
 * @param optionAction Action to perform when the option is selected.
 */
sealed class MenuOption(
        val optionAction: () -> Unit) {

    /**
     * Menu option with an id, flags and the action to be performed when the option is selected.
     */
    class IdOption(val itemId: Int,
                   val flags: Int,
                   optionAction: () -> Unit) : MenuOption(optionAction)


    /**
     * Menu option with a name, an account avatar url and the action performed when the option is selected.
     */
    class AccountOption(val optionName: String,
                        val accountAvatarUrl: String,
                        optionAction: () -> Unit) : MenuOption(optionAction)

}
