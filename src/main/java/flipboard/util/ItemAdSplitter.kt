package flipboard.util

import flipboard.model.FeedItem
import kotlin.jvm.internal.Ref

/** Split the given item into a list of non-ad items, and a single reference to the
 *  ad (if any).
 *  Items whose ad holder has brand safety keys are treated as ads, we put any other items into
 *  [otherItems].
 *  @param [adItemRef] the reference to set to any ads we find.
 *  @param [otherItems] the list to append any non-ads we encounter.
 */
internal class ItemAdSplitter(private val adItemRef: Ref.ObjectRef<FeedItem?>,
                              private val otherItems: MutableList<FeedItem>) :
    (FeedItem) -> Unit {
    override fun invoke(item: FeedItem) {
        // If several items have keys, the last one seen stays in adItemRef. Non-ad items keep
        // their order.
        if (item.adHolder?.brandSafetyKeys != null) {
            adItemRef.element = item
        } else {
            otherItems.add(item)
        }
    }
}
