/*
 * A clickable "section" item that links to a feed section, with a title, feed type, optional image
 * and delegated author fields.
 */
package flipboard.model

class SectionLinkItem(
    core: ItemCore,
    sourceUrl: String,
    public val title: String,
    public val sectionLink: FeedSectionLink,
    val feedType: String,
    public val image: Image?,
    val author: AuthorCore
) : ValidClickableItem("section", core, sourceUrl, null), AuthorInterface by author {

}
