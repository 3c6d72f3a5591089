package flipboard.gui

import android.content.Context
import flipboard.model.Invite
import flipboard.service.Section

/**
 * The invite cover shown in a sheet: its caller fills the accept bar and then adds it.
 */
class GroupInviteView(context: Context) : InviteCoverView(context) {
    val acceptGroupInviteBar: InviteActionBar
        get() = actionBar

    init {
        removeView(actionBar)
    }

    /** Accepts the invite, showing progress on the accept button; [callback] gets the outcome. */
    fun acceptInvite(section: Section, invite: Invite, callback: (Boolean) -> Unit) {
        InviteCoverView.acceptInvite(this, section, invite, callback)
    }
}
