package flipboard.gui.board

import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.ViewTransformer

/**
 * For peeking sheets: the content under the sheet dims as the sheet rises up to its peeked height,
 * and stays at that dim when the sheet is expanded further.
 */
class BottomSheetTransformer : ViewTransformer {
    override fun transformView(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, contentView: View) {
        val limit = if (peekedTranslation > 0f) peekedTranslation else maxTranslation
        val progress = if (limit > 0f) (translation / limit).coerceIn(0f, 1f) else 0f
        contentView.alpha = 1f - MAX_DIM * progress
    }

    companion object {
        private const val MAX_DIM = 0.3f
    }
}
