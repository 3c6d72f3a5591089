/*
 * Confirms sign-out in a dialog and, on confirmation, tears down the signed-in state. The activity
 * result starts as RESULT_CANCELED and becomes RESULT_OK only when the positive button is pressed;
 * cancelling just finishes. The positive path may first end the server session, depending on
 * config. It then runs the logout hooks, resets user data and services, and posts a signed-out
 * UserStateEvent.
 */
package flipboard.activities

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.DialogFragment
import com.google.firebase.perf.metrics.AppStartTrace
import flipboard.event.UserEventBus
import flipboard.event.UserStateEvent
import flipboard.gui.dialog.ActionDialog
import flipboard.gui.dialog.DialogListener
import flipboard.resources.R
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.toolbox.Format
import flipboard.toolbox.RxUtil
import flipboard.toolbox.messaging.EmptySubscriber
import flipboard.util.ItemActionLauncher
import flipboard.util.LayoutDirections

/**
 * Shows an [ActionDialog] that lets the user sign out.
 */
open class LogOutActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.LogOutActivity")
        super.onCreate(savedInstanceState)
        // Set before the dialog shows, so leaving by any route other than the positive button
        // reports cancellation.
        setResult(Activity.RESULT_CANCELED)

        val dialog = ActionDialog()
        dialog.title = Format.format(getString(R.string.confirm_sign_out_title_format), "Flipboard")
        dialog.setPositiveButton(R.string.sign_out)
        dialog.setNegativeButton(R.string.cancel_button)
        dialog.setMessage(R.string.confirm_sign_out_msg_flipboard)
        dialog.listener = object : DialogListener() {
            override fun onPositive(dialogFragment: DialogFragment) {
                setResult(Activity.RESULT_OK)
                dialogFragment.dismiss()
                val manager = FlipboardManager.getInstance()

                if (ConfigManager.getConfig().InvalidateSessionWhenUserLogsOut) {
                    val currentUser = manager.getUser()
                    // A user id of "0" gets no server logout call.
                    if (currentUser.userId != "0") {
                        val logoutObservable = manager.getFlapClient().api.logout()
                        // The response is discarded by EmptySubscriber, so the local sign-out
                        // below goes ahead whatever the call returns.
                        RxUtil.bindSchedulers(logoutObservable).subscribe(EmptySubscriber())
                    }
                }

                FlipboardManager.onLogout()

                // Runs before resetUserData, while getUser still returns the signed-in user.
                LayoutDirections.logOutOfService(ItemActionLauncher.getFlipboardManager().getUser(), ItemActionLauncher.getFlipboardManager().appContext, "flipboard", true)
                finish()
                manager.resetUserData()
                manager.resetServices()
                // Posted last, after user data and services have been reset.
                UserEventBus.getInstance().post(UserStateEvent(false))
            }

            override fun onCancel(dialogFragment: DialogFragment) {
                super.onCancel(dialogFragment)
                finish()
            }
        }
        dialog.show(supportFragmentManager, "sign_out")
    }

    /**
     * Declared final, so subclasses of this open class all report the same page name.
     */
    final override fun getPageName(): String {
        return "logout"
    }

    public override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.LogOutActivity")
        super.onResume()
    }

    public override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.LogOutActivity")
        super.onStart()
    }
}
