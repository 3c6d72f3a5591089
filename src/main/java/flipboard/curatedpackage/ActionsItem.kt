/*
 * Marks the share-and-flip action row, which carries no data, as view type 1.
 */
package flipboard.curatedpackage

class ActionsItem : PackageItem(viewType = 1)
