package flipboard.util

import flipboard.gui.section.Group
import flipboard.model.FeedItem

/**
 * Keeps the items that are brand safe with the preceding ad of [group].
 */
internal class GroupItemFilter(private val group: Group) : (FeedItem) -> Boolean {

    /**
     * Checks a single item directly; for a group item, every one of its items has to be safe.
     */
    override fun invoke(filterMe: FeedItem): Boolean {
        // Single items are checked against the group's first ad.
        return if (!filterMe.isGroup()) {
            BrandSafety.isSafeWithPrecedingAd(filterMe, group)
        } else {
            val groupItems = filterMe.items
            // A null item list is rejected. An empty list passes, because all() on an empty list
            // is true.
            if (groupItems == null) {
                // a group without items is not kept
                false
            } else {
                groupItems.all { BrandSafety.isSafeWithPrecedingAd(it, group) }
            }
        }
    }
}
