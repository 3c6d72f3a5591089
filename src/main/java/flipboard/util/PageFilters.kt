package flipboard.util

import flipboard.gui.section.Group
import flipboard.model.FeedItem
import kotlin.jvm.internal.Ref

/**
 * The items that may go on the next page: those brand safe with the ad of the last page, and, for
 * items that carry their own ad's keys, safe with that page's ad items.
 */
fun Sequence<FeedItem>.filterForNextPage(groups: List<Group>): List<FeedItem> {
    val lastGroup = groups.lastOrNull() ?: return toList()
    val adItemRef = Ref.ObjectRef<FeedItem?>()
    adItemRef.element = lastGroup.items.lastOrNull { it.adHolder != null }
    val adHolderItems = lastGroup.items.filter { it.adHolder != null }
    return filter(GroupItemFilter(lastGroup)).filter(PaginationSafetyCheck(adHolderItems, adItemRef)).toList()
}
