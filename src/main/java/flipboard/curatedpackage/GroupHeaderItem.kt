/*
 * Copies a franchise item's title and description into a header row with view type 2.
 */
package flipboard.curatedpackage

import flipboard.model.FranchiseItem

class GroupHeaderItem(franchiseItem: FranchiseItem) : PackageItem(viewType = 2) {
    val title = franchiseItem.title
    val description = franchiseItem.description
}
