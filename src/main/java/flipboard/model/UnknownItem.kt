package flipboard.model

/** An item of a type this app version does not know; it can still open its source url. */
class UnknownItem(core: ItemCore, sourceUrl: String) : ValidClickableItem(FeedItem.TYPE_UNKNOWN, core, sourceUrl)
