/*
 * Pushes an active or inactive state down a view tree until it reaches a view that implements
 * VisibilityAware, which then receives the state itself. Pagers and FlipView descend only into
 * their current page, while other view groups recurse into every child.
 */
package flipboard.flip

import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import flipboard.toolbox.view.ActivatableView
import flipboard.toolbox.view.VisibilityAware

object FlipPageDispatcher {
    @JvmStatic
    fun setActiveRecursive(view: View?, active: Boolean) {
        var current: View? = view
        // A null view is not VisibilityAware, so it enters the loop and returns at the ViewGroup
        // check. Each ActivatableView passed on the way down is notified.
        loop@ while (current !is VisibilityAware) {
            (current as? ActivatableView)?.onVisibilityChanged(active)
            when (current) {
                is ViewPager -> {
                    // The child whose index equals the current item is treated as the shown page,
                    // so off-screen pages are never visited.
                    val index = current.currentItem
                    current = current.getChildAt(index)
                    continue@loop
                }
                is FlipView -> {
                    current = current.currentView
                    continue@loop
                }
            }
            if (current !is ViewGroup) {
                return
            }
            current.let { viewGroup ->
                val childCount = viewGroup.childCount
                for (i in 0..childCount - 1) {
                    setActiveRecursive(viewGroup.getChildAt(i), active)
                }
                return
            }
        }
        // The VisibilityAware view decides for itself how the state travels further down.
        current.notifyVisibilityChanged(active)
    }
}
