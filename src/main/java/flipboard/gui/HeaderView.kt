package flipboard.gui

import android.view.View

/**
 * Interface to be implemented by views that display a page header
 */
interface HeaderView {
    /**
     * Resets the header view
     */
    fun reset()


    /**
     * Gets the view of this header view
     */
    val view: View


    /**
     * Sets the title in the header
     */
    fun setTitle(title: String)

}
