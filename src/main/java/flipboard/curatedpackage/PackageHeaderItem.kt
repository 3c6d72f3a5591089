/*
 * Header row model for a package feed, always view type 0. It copies the image, title, description
 * and author fields out of a section cover item once, at construction. It keeps the cover item
 * itself for its legacy item.
 */
package flipboard.curatedpackage

import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.model.SectionCoverItem

internal class PackageHeaderItem(coverItem: SectionCoverItem) : PackageItem(0) {
    val coverItem: SectionCoverItem = coverItem
    val image: Image? = coverItem.image
    val title: String? = coverItem.title
    val description: String? = coverItem.description
    val authorLink: FeedSectionLink? = coverItem.authorSectionLink
    val authorImage: Image? = coverItem.authorImage
}
