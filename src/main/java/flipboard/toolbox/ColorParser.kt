package flipboard.toolbox

import android.content.Context
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.support.v4.content.ContextCompat

/** Colours from text and colour filters that tint drawables. */
object ColorParser {
    /**
     * Parses "#rrggbb", "#aarrggbb" or the same without "#"; a missing or bad value gives
     * transparent.
     */
    @JvmStatic
    fun parseColor(text: String?): Int {
        if (text.isNullOrBlank()) return Color.TRANSPARENT
        val value = text.trim().let { if (it.startsWith("#")) it else "#$it" }
        return try {
            Color.parseColor(value)
        } catch (e: IllegalArgumentException) {
            Color.TRANSPARENT
        }
    }

    /** A filter that paints a drawable in the colour, keeping its shape. */
    @JvmStatic
    fun toColorFilter(color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)

    @JvmStatic
    fun createColorFilter(context: Context, colorRes: Int): ColorFilter =
        toColorFilter(ContextCompat.getColor(context, colorRes))

    @JvmStatic
    fun getColorFilter(context: Context, colorRes: Int): ColorFilter = createColorFilter(context, colorRes)
}
