/*
 * A non-clickable "status" item holding text, section links, an optional source URL and style,
 * plus delegated author fields.
 */
package flipboard.model

class StatusItem(
    core: ItemCore,
    val sourceUrl: String?,
    val text: String,
    val sectionLinks: List<FeedSectionLink>,
    val author: AuthorCore,
    val style: String?
) : ValidItem("status", core, null), AuthorInterface by author
