/*
 * Captures one touch from its first event. The tracker stores the raw coordinates, pointer count
 * and event time, and registers itself as FlipboardManager's current touch. Slop thresholds live
 * in the companion; they are computed from ViewConfiguration on the first construction and then
 * shared by every tracker. isMoved tests the public deltaX and deltaY fields against moveSlop, and
 * this class never updates those fields itself.
 */
package flipboard.util

import android.view.MotionEvent
import android.view.ViewConfiguration
import flipboard.service.FlipboardManager

/**
 * Holds the position and gesture state of a touch starting with the given [MotionEvent].
 */
class TouchTracker(event: MotionEvent, @JvmField val isDown: Boolean, @JvmField val isMove: Boolean) {
    @JvmField
    var isPending: Boolean = false
    @JvmField
    val eventTime: Long = event.eventTime
    @JvmField
    var activePointer: Int = 0
    private var startX: Float = 0.toFloat()
    @JvmField
    var currentX: Float = 0.toFloat()
    @JvmField
    var currentY: Float = 0.toFloat()
    @JvmField
    var deltaX: Float = 0.toFloat()
    @JvmField
    var deltaY: Float = 0.toFloat()
    @JvmField
    var isDragging: Boolean = false
    @JvmField
    var isMultiTouch: Boolean = false

    val isMoved: Boolean
        get() = Math.abs(deltaX) > moveSlop || Math.abs(deltaY) > moveSlop

    init {
        val context = FlipboardManager.instance.getAppContext()
        startX = event.rawX
        this.currentX = event.rawX
        this.currentY = event.rawY
        FlipboardManager.instance.currentTouch = this
        isMultiTouch = event.pointerCount > 1
        // A swipeSlop of 0 means the thresholds are not computed yet. Example: touchSlop 8 and
        // density 2 give swipeSlop 40, moveSlop 24 and dpSlop 80.
        if (swipeSlop == 0) {
            val vc = ViewConfiguration.get(context)
            touchSlop = vc.scaledTouchSlop
            swipeSlop = touchSlop * 5
            moveSlop = touchSlop * 3
            density = context.resources.displayMetrics.density
            dpSlop = (40 * density).toInt()
        }
    }

    companion object {
        @JvmField
        var moveSlop: Int = 0
        @JvmField
        var swipeSlop: Int = 0
        private var dpSlop: Int = 0
        private var touchSlop: Int = 0
        @JvmField
        var density: Float = 0.toFloat()
    }
}
