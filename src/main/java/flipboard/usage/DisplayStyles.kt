package flipboard.usage

import flipboard.model.FeedItem

/** The display style an item is reported with in usage events. */
object DisplayStyles {
    @JvmStatic
    fun getDisplayStyle(item: FeedItem): String = when {
        item.isVideo() -> "video"
        item.isAlbum() -> "album"
        item.isImage() -> "image"
        item.availableImage != null -> "image_text"
        else -> "text"
    }
}
