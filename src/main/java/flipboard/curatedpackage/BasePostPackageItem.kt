/*
 * Base for curated-package post rows. The size chooses view type 7, 8 or 9 (Small, Medium, Large)
 * for SizedPackageItem, and subclasses supply the text, images, link, author and flags the row
 * draws; number may be null.
 */
package flipboard.curatedpackage

import flipboard.model.CustomizationsRenderHints.Size
import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.model.ValidItem

abstract class BasePostPackageItem<T : ValidItem>(
        item: T,
        size: Size,
        val number: Int?
) : SizedPackageItem<T>(type = when (size) {
    Size.Small -> 7
    Size.Medium -> 8
    Size.Large -> 9
}, item = item) {
    abstract val text: String?
    abstract val images: List<Image>?
    abstract val excerpt: String?
    abstract val isRedBolt: Boolean
    abstract val link: FeedSectionLink?
    abstract val authorName: String?
    abstract val isVideo: Boolean
}
