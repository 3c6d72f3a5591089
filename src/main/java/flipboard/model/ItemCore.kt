/*
 * Holds an item's shared core fields, implementing CoreInterface entirely through
 * constructor-declared override properties.
 */
package flipboard.model

class ItemCore(
    override val id: String,
    override val legacyItem: FeedItem,
    override val service: String?,
    override val dateCreated: Long?,
    override val contentQuality: String,
    override val displaySize: CustomizationsRenderHints.Size?
) : CoreInterface {

}
