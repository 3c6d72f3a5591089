package flipboard.util

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * A custom character style span that sets the typeface.
 *
 * Bold or italic styles of the paint that the typeface lacks are faked.
 */
class TypefaceSpan(
        // The typeface to apply to the span
        private val typeface: Typeface
) : MetricAffectingSpan() {

    override fun updateDrawState(tp: TextPaint) {
        applyTypeface(tp, typeface)
    }

    /**
     * Applied for both measuring and drawing so that the text width matches what is drawn.
     */
    override fun updateMeasureState(p: TextPaint) {
        applyTypeface(p, typeface)
    }

    companion object {

        /**
         * Applies the specified [Typeface] to the supplied [TextPaint].
         *
         * @param paint The [TextPaint] object on which to apply the [Typeface].
         * @param tf The desired [Typeface]. May not be null.
         */
        private fun applyTypeface(paint: TextPaint, tf: Typeface) {
            // Only style bits that the paint's current typeface has and tf lacks are faked. For
            // example, a bold paint with a regular tf gets fake bold. A paint with no typeface
            // fakes nothing.
            val oldStyle = paint.typeface?.style ?: 0
            val fakeStyle = oldStyle and tf.style.inv()
            if (fakeStyle and Typeface.BOLD != 0) {
                paint.isFakeBoldText = true
            }
            if (fakeStyle and Typeface.ITALIC != 0) {
                // A negative horizontal skew slants the glyphs to simulate italic.
                paint.textSkewX = -0.25f
            }
            paint.typeface = tf
        }
    }
}
