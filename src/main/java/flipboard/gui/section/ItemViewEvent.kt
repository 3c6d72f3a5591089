package flipboard.gui.section

/**
 * [count] more items of the section [sectionId] came into view.
 */
data class ItemViewEvent(val sectionId: String, val count: Int)
