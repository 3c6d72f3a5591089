/*
 * Holds a named action with an optional label, a level and its callback.
 */
package flipboard.gui.section

class NamedSectionAction(val actionName: String, val actionLabel: String?, val level: Int, val doAction: () -> Unit) : SectionOperation(1)
