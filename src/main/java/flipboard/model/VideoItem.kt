/*
 * Base for video items: sets the type to "video" and delegates author properties.
 */
package flipboard.model

abstract class VideoItem(
    core: ItemCore,
    sourceUrl: String,
    val title: String,
    val image: Image?,
    val author: AuthorCore
) : ValidClickableItem("video", core, sourceUrl), AuthorInterface by author
