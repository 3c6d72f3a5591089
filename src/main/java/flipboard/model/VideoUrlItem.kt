/*
 * Video item that adds a direct video URL beside its source URL.
 */
package flipboard.model

class VideoUrlItem(
    core: ItemCore,
    sourceUrl: String,
    title: String,
    image: Image?,
    author: AuthorCore,
    val videoUrl: String
) : VideoItem(core, sourceUrl, title, image, author)
