package flipboard.model

/**
 * An item that has everything its type needs to be shown (built by FeedItem.toValidItem). The core
 * fields come from core; legacyItem is the FeedItem it was made from.
 */
abstract class ValidItem(
        val type: String,
        val core: ItemCore,
        /** The item that contains this one, when it was built inside another. */
        val parent: ValidItem?
) : CoreInterface by core {
    override val id: String
        get() = core.id
    override val legacyItem: FeedItem
        get() = core.legacyItem
    override val contentQuality: String
        get() = core.contentQuality
}
