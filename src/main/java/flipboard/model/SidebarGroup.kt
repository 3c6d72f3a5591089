package flipboard.model

import flipboard.collect.ModelObject

/**
 * A pagebox: a group of items (or a prompt) that a section shows beside its items, or inline as a
 * page of its own, from the page its hints name.
 */
class SidebarGroup : ModelObject() {
    var groupId: String? = null
    var title: String? = null
    var items: List<FeedItem>? = null
    /** Shown as a page of its own rather than beside other items. */
    var showInline: Boolean = false
    var pageboxHints: RenderHints? = null

    fun hasItems(): Boolean = !items.isNullOrEmpty()

    /** How and where the pagebox is shown: its layout type and the first page it may be on. */
    class RenderHints : ModelObject() {
        var type: String = ""
        var pageIndex: Int = 0

        companion object {
            /** Prompts that teach the reader a feature; they always take a page of their own. */
            @JvmField
            val EDU_MODULES: Set<String> = setOf("pageboxFindFriends", "pageboxCreateAccount", "pageboxAddService", "pageboxCompleteProfile")
        }
    }
}
