/*
 * Declares the post content fields that PostItem exposes by delegating to PostItemCore.
 */
package flipboard.model

interface PostItemInterface {
  val title: String
  val excerpt: String?
  val ampUrl: String?
  val images: List<Image>?
  val videos: List<VideoItem>?
}
