package flipboard.model

/** A valid item that opens its source url when tapped. */
abstract class ValidClickableItem(
        type: String,
        core: ItemCore,
        val sourceUrl: String,
        parent: ValidItem? = null
) : ValidItem(type, core, parent)
