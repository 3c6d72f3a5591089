package flipboard.activities

import android.app.Activity
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetStateChangeListener
import flipboard.gui.ShareSheet

/** Closes the share screen when its sheet closes. */
internal class ShareSheetDismissListener(private val activity: ShareActivity) : ShareSheet.DismissListener {
    override fun onShareSheetDismissed() {
        activity.finish()
    }
}

/** Notes the share target the user picked; the screen closes with the sheet. */
internal class ShareSheetItemListener(private val activity: ShareActivity) : ShareSheet.ItemListener {
    override fun onShareTargetSelected(target: String) {
        activity.log.info("shared to %s", target)
        activity.setResult(Activity.RESULT_OK)
    }
}

/** Closes the share screen once the sheet is hidden (swiped away or tapped outside). */
internal class ShareSheetStateListener(private val activity: ShareActivity) : OnSheetStateChangeListener {
    override fun onSheetStateChanged(state: BottomSheetLayout.State) {
        if (state == BottomSheetLayout.State.HIDDEN) {
            activity.finish()
        }
    }
}

/** Shows the share sheet (posted once the content view is laid out). */
internal class ShowShareSheetRunnable(private val activity: ShareActivity, private val shareSheet: ShareSheet) : Runnable {
    override fun run() {
        if (activity.isAlive()) {
            shareSheet.show()
        }
    }
}
