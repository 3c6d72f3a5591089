/*
 * Video item whose YouTube URL is passed up as its source URL.
 */
package flipboard.model

class VideoYoutubeItem(
    core: ItemCore,
    title: String,
    image: Image?,
    author: AuthorCore,
    youtubeUrl: String
) : VideoItem(core, youtubeUrl, title, image, author)
