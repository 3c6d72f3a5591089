/*
 * Plain holder implementing PostItemInterface, where only the title is required and every other
 * field may be null.
 */
package flipboard.model

class PostItemCore(
    override val title: String,
    override val excerpt: String?,
    override val ampUrl: String?,
    override val images: List<Image>?,
    override val videos: List<VideoItem>?
) : PostItemInterface
