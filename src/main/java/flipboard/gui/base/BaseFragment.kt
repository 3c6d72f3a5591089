package flipboard.gui.base

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity

/**
 * A screen-filling panel shown over an activity (profile, notifications, search on tablets); its
 * subclasses make the view in onCreateView.
 */
open class BaseFragment : DialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).also { it.setCanceledOnTouchOutside(true) }
    }

    /** Shows the panel over [activity]. */
    fun show(activity: FlipboardActivity, tag: String?) {
        if (activity.isAlive()) {
            activity.dialogManager.show(this, tag)
        }
    }

    val flipboardActivity: FlipboardActivity?
        get() = activity as? FlipboardActivity
}
