// Stand-in for the bottom sheet layout: a FrameLayout that shows a sheet view over its content, peeked or expanded, and tells listeners when it is dismissed.
package com.flipboard.bottomsheet

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The first child that is not the sheet is the content. showWithSheetView adds the sheet at the
 * bottom, over the content: peeked, it shows peekSheetTranslation px of itself (all of it when
 * that is at least its height); expandSheet shows all of it. A touch outside a shown sheet, or
 * dismissSheet, removes it and tells the dismissed listeners.
 */
class BottomSheetLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    enum class State {
        HIDDEN,
        PEEKED,
        EXPANDED
    }

    private val dismissedListeners = CopyOnWriteArrayList<OnSheetDismissedListener>()
    private val stateListeners = CopyOnWriteArrayList<OnSheetStateChangeListener>()
    private var defaultViewTransformer: ViewTransformer? = null
    private var viewTransformer: ViewTransformer? = null
    private var peekSheetTranslation: Float = 0f

    var state: State = State.HIDDEN
        private set

    var sheetView: View? = null
        private set

    val isSheetShowing: Boolean
        get() = state != State.HIDDEN

    /** The first child that is not the sheet, or null. */
    val contentView: View?
        get() = (0 until childCount).map { getChildAt(it) }.firstOrNull { it !== sheetView }

    /** Replaces the content view under the sheet. */
    fun setContentView(view: View) {
        contentView?.let { removeView(it) }
        addView(view, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setDefaultViewTransformer(transformer: ViewTransformer?) {
        defaultViewTransformer = transformer
    }

    /** The height the sheet shows when peeked; 0 (the default) peeks half of this layout. */
    fun setPeekSheetTranslation(peekSheetTranslation: Float) {
        this.peekSheetTranslation = peekSheetTranslation
        if (state == State.PEEKED) applyTranslation()
    }

    fun getPeekSheetTranslation(): Float = if (peekSheetTranslation > 0f) peekSheetTranslation else height / 2f

    /** Shows the sheet view peeked over the content, replacing a sheet already shown (whose dismissal is reported first). */
    fun showWithSheetView(sheetView: View, viewTransformer: ViewTransformer?) {
        if (this.sheetView != null) {
            dismissSheet()
        }
        this.sheetView = sheetView
        this.viewTransformer = viewTransformer ?: defaultViewTransformer
        val source = sheetView.layoutParams
        val params = LayoutParams(
                source?.width ?: LayoutParams.MATCH_PARENT,
                source?.height ?: LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        addView(sheetView, params)
        setState(State.PEEKED)
        applyTranslation()
    }

    fun expandSheet() {
        if (sheetView == null) return
        setState(State.EXPANDED)
        applyTranslation()
    }

    fun peekSheet() {
        if (sheetView == null) return
        setState(State.PEEKED)
        applyTranslation()
    }

    /** Removes the shown sheet, restores the content and tells the dismissed listeners; nothing when no sheet shows. */
    fun dismissSheet() {
        val sheet = sheetView ?: return
        contentView?.let { content ->
            viewTransformer?.transformView(0f, maxSheetTranslation(sheet), getPeekSheetTranslation(), this, content)
        }
        removeView(sheet)
        sheetView = null
        viewTransformer = null
        setState(State.HIDDEN)
        for (listener in dismissedListeners) {
            listener.onDismissed(this)
        }
    }

    fun addOnSheetDismissedListener(listener: OnSheetDismissedListener) {
        dismissedListeners.addIfAbsent(listener)
    }

    fun removeOnSheetDismissedListener(listener: OnSheetDismissedListener) {
        dismissedListeners.remove(listener)
    }

    fun addOnSheetStateChangeListener(listener: OnSheetStateChangeListener) {
        stateListeners.addIfAbsent(listener)
    }

    fun removeOnSheetStateChangeListener(listener: OnSheetStateChangeListener) {
        stateListeners.remove(listener)
    }

    private fun setState(newState: State) {
        if (state == newState) return
        state = newState
        for (listener in stateListeners) {
            listener.onSheetStateChanged(newState)
        }
    }

    /** The sheet's full height, or this layout's height before the sheet is measured. */
    private fun maxSheetTranslation(sheet: View): Float {
        val sheetHeight = if (sheet.height > 0) sheet.height else height
        return sheetHeight.toFloat()
    }

    /** Places the sheet for its state: translationY hides the part of it that is not shown. */
    private fun applyTranslation() {
        val sheet = sheetView ?: return
        val max = maxSheetTranslation(sheet)
        val shown = when (state) {
            State.EXPANDED -> max
            State.PEEKED -> minOf(getPeekSheetTranslation(), max)
            State.HIDDEN -> 0f
        }
        sheet.translationY = max - shown
        contentView?.let { content ->
            viewTransformer?.transformView(shown, max, getPeekSheetTranslation(), this, content)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The sheet's height is known only after layout.
        applyTranslation()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val sheet = sheetView
        if (sheet != null && ev.actionMasked == MotionEvent.ACTION_DOWN && ev.y < sheet.top + sheet.translationY) {
            return true
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val sheet = sheetView
        if (sheet != null && event.y < sheet.top + sheet.translationY) {
            if (event.actionMasked == MotionEvent.ACTION_UP) {
                dismissSheet()
            }
            return true
        }
        return super.onTouchEvent(event)
    }
}
