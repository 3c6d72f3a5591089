/*
 * Click listener that reports a declined invite by calling callback with false.
 */
package flipboard.gui

import android.view.View

class DeclineClickListener(
        val callback: (Boolean) -> Unit) : View.OnClickListener {
    override fun onClick(view: View) {
        callback(false)
    }
}
