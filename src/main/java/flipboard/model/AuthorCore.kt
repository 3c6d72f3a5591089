/*
 * Plain holder that fills AuthorInterface's nullable author fields from its constructor arguments.
 */
package flipboard.model

class AuthorCore(
        override val authorDisplayName: String?,
        override val authorSectionLink: FeedSectionLink?,
        override val authorImage: Image?,
        override val authorUsername: String?
) : AuthorInterface
