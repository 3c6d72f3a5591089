package flipboard.gui.section

import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.DialogUtil
import flipboard.gui.SimpleDialog
import flipboard.model.Invite
import flipboard.model.Magazine
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.unwrapFlap
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker2
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * The section page's actions that reach beyond the page: invites, leaving a magazine, covers.
 */
object SectionHelper {

    /** Reports that the user went on from the section's cover into its stories. */
    @JvmStatic
    fun onFlippedPastCover(activity: FlipboardActivity, section: Section) {
        if (activity.isFinishing) {
            return
        }
        UsageTracker2.createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.navigate, section).apply {
            set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.cover)
        }.submit()
    }

    /** The invite dialog's accept: closes the dialog and accepts; success is confirmed. */
    @JvmStatic
    fun acceptInvite(dialog: SimpleDialog, activity: FlipboardActivity, section: Section, invite: Invite) {
        dialog.dismiss()
        SectionInviteHandler.acceptInvite(activity, section, invite) { success ->
            if (success && activity.isRunning()) {
                DialogUtil.showSuccess(activity, activity.getString(R.string.invite_accepted_message))
            }
        }
    }

    /** The invite sheet was answered: it closes, and an acceptance is confirmed. */
    @JvmStatic
    fun onInviteAnswered(activity: FlipboardActivity, section: Section, accepted: Boolean) {
        activity.bottomSheetLayout.dismissSheet()
        if (accepted) {
            DialogUtil.showSuccess(activity, activity.getString(R.string.invite_accepted_message))
            FeedUpdater.updateFeed(section, false)
        }
    }

    /**
     * A sheet of [layout] closed. The layout tells of every sheet it closes, so the invite is
     * settled once, when [inviteView] is no longer shown: closed without accepting (declined, or
     * swiped away), it is reported as declined.
     */
    @JvmStatic
    fun onInviteSheetDismissed(layout: BottomSheetLayout, inviteView: View, inviteAccepted: Boolean, activity: FlipboardActivity) {
        if (layout.sheetView === inviteView || inviteView.getTag(R.id.invite_sheet_settled) == true) {
            return
        }
        inviteView.setTag(R.id.invite_sheet_settled, true)
        if (!inviteAccepted) {
            UsageEvent.create(UsageEvent.EventAction.receive_contributor_invite, UsageEvent.EventCategory.magazine)
                    .set(UsageEvent.CommonEventData.success, 0)
                    .set(UsageEvent.CommonEventData.nav_from, activity.getPageName())
                    .submit()
        }
    }

    /**
     * Takes the user off the contributors of [magazine]; on success the magazine leaves the user's
     * own magazines and the section is refreshed.
     */
    @JvmStatic
    fun removeSelfFromContributors(activity: FlipboardActivity, section: Section, target: String, contributor: Magazine.Author,
                                   magazine: Magazine) {
        FlipboardManager.instance.flapClient.api.removeContributor(target, contributor.userid)
                .unwrapFlap()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    FlipboardManager.instance.user.removeMagazine(magazine.magazineTarget)
                    FeedUpdater.updateFeed(section, false)
                    if (activity.isRunning()) {
                        DialogUtil.showSuccess(activity, activity.getString(R.string.removed_self_from_contributors_message))
                    }
                }, {
                    if (activity.isRunning()) {
                        DialogUtil.showError(activity, activity.getString(R.string.please_try_again_later))
                    }
                })
    }
}
