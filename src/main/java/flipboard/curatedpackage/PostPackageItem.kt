/*
 * Fills a post row from a post item. It marks the row red-bolt only when content quality is "high"
 * and never marks it as video.
 */
package flipboard.curatedpackage

import flipboard.model.CustomizationsRenderHints
import flipboard.model.PostItem

class PostPackageItem(item: PostItem, sizeHint: CustomizationsRenderHints.Size, number: Int?) : BasePostPackageItem<PostItem>(item, sizeHint, number) {
    override val text = item.title
    /**
     * Keeps up to three images whose noCrop() is false. If none remain, or the item has no images,
     * it falls back to the author's image, or to an empty list when that is also null.
     */
    override val images = item.images?.filterNot { it.noCrop() }?.take(3)?.takeIf { it.isNotEmpty() }
        ?: listOfNotNull(item.authorSectionLink?.image)
    override val excerpt = item.excerpt
    override val isRedBolt = item.contentQuality == "high"
    override val link = item.authorSectionLink
    override val authorName = item.authorDisplayName
    override val isVideo = false
}
