/*
 * Read-only, nullable author details, which AuthorCore supplies from constructor values.
 */
package flipboard.model

interface AuthorInterface {
    val authorDisplayName: String?
    val authorSectionLink: FeedSectionLink?
    val authorImage: Image?
    val authorUsername: String?
}
