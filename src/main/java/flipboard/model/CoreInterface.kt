/*
 * Read-only, nullable item metadata, including display size and a legacy FeedItem.
 */
package flipboard.model

interface CoreInterface {
    val contentQuality: String?
    val dateCreated: Long?
    val displaySize: CustomizationsRenderHints.Size?
    val id: String?
    val legacyItem: FeedItem?
    val service: String?
}
