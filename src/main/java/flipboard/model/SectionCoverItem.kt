/*
 * A non-clickable "sectionCover" item carrying a title, optional image and description, with
 * author fields delegated.
 */
package flipboard.model

class SectionCoverItem(
    core: ItemCore,
    public val title: String,
    public val image: Image?,
    public val description: String?,
    val author: AuthorCore
) : ValidItem("sectionCover", core, null), AuthorInterface by author {

}
