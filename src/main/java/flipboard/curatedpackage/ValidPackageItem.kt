/*
 * Base for rows that keep their source feed item, covariant in its type.
 */
package flipboard.curatedpackage

import flipboard.model.ValidItem

abstract class ValidPackageItem<out T : ValidItem>(
        viewType: Int,
        val item: T
) : PackageItem(viewType)
