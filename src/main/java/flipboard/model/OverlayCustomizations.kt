/*
 * Holds layout and text settings for an overlay: four insets, alignment, font, an optional image
 * with maximum size, a click-out URL and a target multipage index.
 */
package flipboard.model

import flipboard.collect.ModelObject

class OverlayCustomizations(
    val imageMaxHeight: Float,
    val bottomInset: Float,
    val verticalAlignment: String?,
    val rightInset: Float,
    val fontWeight: String?,
    val fontType: String?,
    val topInset: Float,
    val image: Image?,
    val horizontalAlignment: String?,
    val leftInset: Float,
    val fontSize: Int,
    val lineHeightMultiple: Int,
    val imageMaxWidth: Float,
    val text: String?,
    val clickOutURL: String?,
    val targetMultipageIndex: Int
) : ModelObject() {


}
