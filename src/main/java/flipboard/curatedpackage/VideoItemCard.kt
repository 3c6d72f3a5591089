/*
 * Adapts a VideoItem into the card fields of BasePostPackageItem, so a video renders as a post
 * card that is always flagged as video and starts with no excerpt.
 */
package flipboard.curatedpackage

import flipboard.model.CustomizationsRenderHints
import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.model.VideoItem

class VideoItemCard(item: VideoItem, size: CustomizationsRenderHints.Size, number: Int?) : BasePostPackageItem<VideoItem>(item, size, number) {
    override val text: String? = item.title
    /**
     * Keeps the image only when it exists and noCrop() is false, giving a one-element list;
     * otherwise images is null.
     */
    override val images: List<Image>? = item.image?.takeUnless { it.noCrop() }?.let { listOf(it) }
    override var excerpt: String? = null
    override val isRedBolt = item.contentQuality == "high"
    override val link: FeedSectionLink? = item.authorSectionLink
    override val authorName = item.authorDisplayName
    override val isVideo: Boolean = true
}
