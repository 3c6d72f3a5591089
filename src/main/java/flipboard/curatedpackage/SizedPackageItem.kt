package flipboard.curatedpackage

import flipboard.model.ValidItem

/**
 * A content row drawn in one of several sizes; the subclass picks the view type for its size.
 */
abstract class SizedPackageItem<T : ValidItem>(type: Int, item: T) : ValidPackageItem<T>(type, item)
