package flipboard.service

import flipboard.activities.FlipboardActivity
import flipboard.res.R
import rx.functions.Action1

/** The confirmation email was sent again: says so. */
class UpdateEmailSuccess(private val activity: FlipboardActivity) : Action1<Any?> {
    override fun call(result: Any?) {
        activity.toaster().showMessage(activity.getString(R.string.verify_email_sent_message))
    }
}
