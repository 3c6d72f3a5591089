/*
 * Wraps a clickable item as a native ad, reusing its core and source URL under the type
 * "native-ad".
 */
package flipboard.model

class NativeAdItem(
    val item: ValidClickableItem,
    val flintAd: Ad,
    val clickValue: String?,
    val clickTrackingUrls: List<String>
) : ValidClickableItem("native-ad", item.core, item.sourceUrl, null)
