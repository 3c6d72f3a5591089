// Stand-in for the bottom sheet's content transformer: changes the content view as the sheet moves over it.
package com.flipboard.bottomsheet

import android.view.View

fun interface ViewTransformer {
    /**
     * Called with how far the sheet is shown (px from the bottom edge), the farthest it can be
     * shown, and its peeked height; contentView is the view under the sheet.
     */
    fun transformView(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, contentView: View)
}
