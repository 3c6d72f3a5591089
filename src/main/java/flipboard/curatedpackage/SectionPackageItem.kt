/*
 * Maps a SectionLinkItem and a size to a package entry, choosing view type 4, 5 or 6 for Small,
 * Medium or Large, and copies the fields the section row shows.
 */
package flipboard.curatedpackage

import flipboard.model.CustomizationsRenderHints.Size
import flipboard.model.Image
import flipboard.model.SectionLinkItem
import flipboard.service.Section
import flipboard.util.decorateHashtag

class SectionPackageItem(
        item: SectionLinkItem,
        size: Size
) : SizedPackageItem<SectionLinkItem>(type = when (size) {
    Size.Small -> 4
    Size.Medium -> 5
    Size.Large -> 6
}, item = item) {
    val image: Image? = item.image
    // Only hashtag feeds get their title passed through decorateHashtag.
    val title: CharSequence = when (item.feedType) {
        Section.FEED_TYPE_HASHTAG -> item.title.decorateHashtag
        else -> item.title
    }
    val authorName: String? = item.authorDisplayName
    val authorImage: Image? = item.authorImage
}
