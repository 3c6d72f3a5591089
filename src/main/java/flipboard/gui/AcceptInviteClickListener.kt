/*
 * Handles a tap on an invite's accept button. Signed-in users go through SectionInviteHandler's
 * confirmation, which receives the acceptance as its block. Other users accept straight away. Both
 * paths end in InviteCoverView.acceptInvite, which reports the outcome through callback.
 */
package flipboard.gui

import android.view.View
import flipboard.gui.section.SectionInviteHandler
import flipboard.model.Invite
import flipboard.service.Section
import flipboard.util.AccountHelper
import flipboard.util.ViewUtil

class AcceptInviteClickListener(
        private val inviteCoverView: InviteCoverView,
        private val section: Section,
        private val invite: Invite,
        val callback: (Boolean) -> Unit) : View.OnClickListener {

    override fun onClick(view: View) {
        if (AccountHelper.isSignedIn()) {
            SectionInviteHandler.confirmAcceptInvite(ViewUtil.getActivity(inviteCoverView), section, invite) {
                InviteCoverView.acceptInvite(inviteCoverView, section, invite, callback)
            }
        } else {
            InviteCoverView.acceptInvite(inviteCoverView, section, invite, callback)
        }
    }
}
