/*
 * Handles contributor invites in two separate steps: confirmAcceptInvite only asks the user, and
 * acceptInvite sends the acceptance. The request runs on an IO thread and its result comes back on
 * the main thread, where a usage event records success as 1 or failure as 0. On success the
 * section's feed is refreshed. On failure an error is shown, but only while the activity is
 * running. Either way, the callback is called once with the outcome.
 */
package flipboard.gui.section

import android.support.v7.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.Invite
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.unwrapFlap
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker2
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Answers invitations to contribute to a magazine.
 */
object SectionInviteHandler {

    /** Asks the user to confirm before accepting; [onConfirmed] runs on yes. */
    @JvmStatic
    fun confirmAcceptInvite(activity: FlipboardActivity, section: Section, invite: Invite, onConfirmed: () -> Unit) {
        // Fills the message with the author's display name and the invite's title, or the
        // section's title when the invite has none.
        val message = Format.format(activity.getString(R.string.group_magazine_accept_invite_dialog_message),
                invite.authorDisplayName, invite.title ?: section.getTitle())
        // The negative button has no listener, so it only closes the dialog, and onConfirmed never
        // runs.
        AlertDialog.Builder(activity)
                .setTitle(R.string.group_magazine_accept_invite_dialog_title)
                .setMessage(message)
                .setPositiveButton(R.string.accept_button) { _, _ -> onConfirmed() }
                .setNegativeButton(R.string.not_now_button, null)
                .show()
    }

    /**
     * Accepts the invite with the server; on success the magazine's feed is refreshed, so the
     * user sees it as a contributor. [callback] gets the result on the main thread.
     */
    @JvmStatic
    fun acceptInvite(activity: FlipboardActivity, section: Section, invite: Invite, callback: (Boolean) -> Unit) {
        // The invite's own magazine target is preferred; the section's target is used when the
        // invite lacks one.
        val magazineTarget = invite.magazineTarget ?: section.meta.magazineTarget
        // The request goes out on an IO thread, and its outcome is observed on the main thread, so
        // the handlers below may touch the UI.
        FlipboardManager.instance.flapClient.api.acceptContributorInvite(magazineTarget, invite.inviteToken)
                .unwrapFlap()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The usage event is sent before the refresh and the callback.
                    report(section, true)
                    FeedUpdater.updateFeed(section, false)
                    callback(true)
                }, {
                    // On failure, the report is sent regardless of the activity's state; only the
                    // error message depends on it.
                    report(section, false)
                    if (activity.isRunning()) {
                        activity.toaster().showError(activity.getString(R.string.something_wrong_error_message))
                    }
                    // Sent even when the activity has stopped, so the caller always hears back.
                    callback(false)
                })
    }

    private fun report(section: Section, success: Boolean) {
        UsageTracker2.createSectionEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.receive_contributor_invite, section).apply {
            set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
        }.submit()
    }
}
