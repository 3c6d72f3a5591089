/*
 * A clickable "post" item that forwards its author and post fields to the supplied cores by
 * interface delegation.
 */
package flipboard.model

open class PostItem(
    core: ItemCore,
    sourceUrl: String,
    author: AuthorCore,
    postItemCore: PostItemCore,
) : ValidClickableItem("post", core, sourceUrl, null), AuthorInterface by author, PostItemInterface by postItemCore
