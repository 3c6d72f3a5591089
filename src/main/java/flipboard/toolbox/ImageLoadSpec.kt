package flipboard.toolbox

import android.content.Context
import android.view.View
import android.view.ViewGroup
import flipboard.gui.FLMediaView

/**
 * A pile of views (media views, toolbars) kept for reuse as rows and pages are rebuilt, holding
 * at most [maxSize] views. Released views are taken off their parent.
 */
class ImageLoadSpec(private val maxSize: Int) {
    private val views = ArrayList<View>()

    /** Takes a kept view, or null when there is none. */
    fun acquire(): View? = if (views.isEmpty()) null else views.removeAt(views.size - 1)

    /** Takes a kept view of the given type, or null when there is none. */
    fun <T : View> acquire(type: Class<T>): T? {
        val index = views.indexOfLast { type.isInstance(it) }
        return if (index < 0) null else type.cast(views.removeAt(index))
    }

    /** Keeps the view for reuse; returns false when the pile is full. */
    fun release(view: View): Boolean {
        (view.parent as? ViewGroup)?.removeView(view)
        if (views.size >= maxSize || views.any { it === view }) return false
        views.add(view)
        return true
    }

    /** A kept media view, cleared, or a new one. */
    fun obtain(context: Context): FLMediaView = acquire(FLMediaView::class.java) ?: FLMediaView(context)

    /** Keeps the media view for reuse, without its image. */
    fun recycle(view: FLMediaView) {
        view.clear()
        release(view)
    }

    val size: Int
        get() = views.size
}
