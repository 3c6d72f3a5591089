/*
 * Filters paginated items: an item whose ad has keys must keep every ad holder item safe; other
 * items must be safe for the ad in adItemRef.
 */
package flipboard.util

import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import kotlin.jvm.internal.Ref

/**
 * Check that paginated pages are brand safe.
 */
internal class PaginationSafetyCheck(private val adHolderItems: List<FeedItem>,
                                     private val adItemRef: Ref.ObjectRef<FeedItem?>) :
    (FeedItem) -> Boolean {
    override fun invoke(item: FeedItem): Boolean {
        return item.adHolder?.brandSafetyKeys?.let { keys ->
            adHolderItems.all { BrandSafety.isBrandSafe(it, item.adHolder!!.ad, keys) }
        } ?: run {
            val keys: BrandSafetyKeys? = adItemRef.element?.adHolder?.brandSafetyKeys
            val ad = adItemRef.element?.getFlintAd()
            // No referenced ad or keys means nothing to check, so the item is kept.
            ad == null || keys == null || BrandSafety.isBrandSafe(item, ad, keys)
        }
    }
}
