/*
 * Click listener that finishes the given activity whenever a view it is attached to is clicked.
 */
package flipboard.curatedpackage

import android.view.View
import flipboard.activities.FlipboardActivity

internal class ActivityFinishListener(private val activity: FlipboardActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.finish()
    }
}
