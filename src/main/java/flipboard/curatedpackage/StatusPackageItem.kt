/*
 * Wraps a StatusItem as view type 10 and computes its display fields once at construction,
 * including the number label and the service's gray attribution icon URL.
 */
package flipboard.curatedpackage

import flipboard.model.Image
import flipboard.model.StatusItem
import flipboard.service.FlipboardManager

class StatusPackageItem(
        item: StatusItem,
        private val number: Int?
) : SizedPackageItem<StatusItem>(type = 10, item = item) {
    val text = item.text
    /**
     * Number 7 yields "7."; a null number yields a null label.
     */
    val numberLabel = number?.let { "$it." }
    val sectionLinks = item.sectionLinks
    val dateCreated = item.dateCreated
    val iconAttributionUrl = FlipboardManager.instance.getConfigService(item.service)?.iconAttributionGrayURL
    val authorImage: Image? = item.authorImage
    val authorName: String? = item.authorDisplayName
    val authorUsername: String? = item.authorUsername
    val sourceUrl: String? = item.sourceUrl
}
