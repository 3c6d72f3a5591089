package flipboard.gui.board

import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.ViewTransformer

/**
 * For sheets that cover the whole screen: the content under the sheet shrinks a little and dims
 * as the sheet rises, and is restored when it is dismissed.
 */
class SheetViewTransformer : ViewTransformer {
    override fun transformView(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, contentView: View) {
        val progress = if (maxTranslation > 0f) (translation / maxTranslation).coerceIn(0f, 1f) else 0f
        val scale = 1f - MAX_SHRINK * progress
        contentView.scaleX = scale
        contentView.scaleY = scale
        contentView.alpha = 1f - MAX_DIM * progress
    }

    companion object {
        private const val MAX_SHRINK = 0.1f
        private const val MAX_DIM = 0.5f
    }
}
