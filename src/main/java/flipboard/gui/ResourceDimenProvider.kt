package flipboard.gui

import android.content.res.Resources

/**
 * Reads a dimension in pixels (for `by lazy(...)`).
 */
class ResourceDimenProvider(private val resources: Resources, private val dimenRes: Int) : () -> Int {
    override fun invoke(): Int = resources.getDimensionPixelSize(dimenRes)
}
