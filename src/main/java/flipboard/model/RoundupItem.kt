/*
 * A PostItem subtype that takes the same arguments in a different order and adds no behavior.
 */
package flipboard.model

class RoundupItem(
    core: ItemCore,
    author: AuthorCore,
    postItemCore: PostItemCore,
    sourceUrl: String
) : PostItem(core, sourceUrl, author, postItemCore)
