/*
 * Turns an intro-styled status item into a view type 3 row. Its text comes from the item, and the
 * author fields come from the author section link, each null when there is no link.
 */
package flipboard.curatedpackage

import flipboard.model.StatusItem

class IntroItem(item: StatusItem) : ValidPackageItem<StatusItem>(viewType = 3, item = item) {
    val text = item.text
    val authorName = item.authorSectionLink?.title
    val authorDescription = item.authorSectionLink?.description
    val authorSectionLink = item.authorSectionLink
}
