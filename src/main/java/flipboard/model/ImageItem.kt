/*
 * Declares an item of type "image" that also carries optional ad metric values.
 */
package flipboard.model

class ImageItem(core: ItemCore, sourceUrl: String, val adMetricValues: AdMetricValues?)
    : ValidClickableItem("image", core, sourceUrl, null)
