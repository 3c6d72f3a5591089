/*
 * Full-screen cover for accepting a private magazine invite: it inflates the cover layout and then
 * appends an InviteActionBar as the last child. Measuring fixes the height to the screen height
 * and measures the action bar first, so the cover layout gets only the height that is left. Layout
 * stacks the cover and then the action bar, with the background image placed behind them from the
 * top. The companion acceptInvite puts the primary action button into a loading state and calls
 * SectionInviteHandler. It clears the loading state before passing the success flag to the
 * callback.
 */
package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import flipboard.res.R
import flipboard.gui.section.SectionInviteHandler
import flipboard.model.Invite
import flipboard.service.Section
import flipboard.toolbox.DimensionUtils
import flipboard.util.ViewUtil

open class InviteCoverView(context: Context) : MeasuringLayout(context) {

    private val coverView: View by bindView(R.id.private_magazine_accept_cover_layout)
    val backgroundImageView: FLMediaView by bindView(R.id.private_magazine_accept_cover_image)
    val titleTextView: TextView by bindView(R.id.private_magazine_accept_cover_title)
    val avatarImageView: FLMediaView by bindView(R.id.private_magazine_accept_cover_avatar)
    val authorTextView: TextView by bindView(R.id.private_magazine_accept_cover_author)

    val borderThicknessPx: Int by bindDimensionPixelSize(R.dimen.facepile_border_thickness)

    /**
     * Built from the view's activity while fields initialize, before init runs, so addView in init
     * can attach it after the inflated layout.
     */
    val actionBar = InviteActionBar(ViewUtil.getActivity(this))

    companion object {
        @JvmStatic
        fun acceptInvite(inviteCoverView: InviteCoverView,
                         section: Section,
                         invite: Invite,
                         callback: (Boolean) -> Unit) {

            // Loading stays visible until SectionInviteHandler invokes its result block, which
            // hides it whatever the outcome.
            inviteCoverView.actionBar.actionButtonPrimary.showLoading(inviteCoverView.resources.getString(R.string.accepting_contributor_invite))

            SectionInviteHandler.acceptInvite(ViewUtil.getActivity(inviteCoverView), section, invite) { success ->
                inviteCoverView.actionBar.actionButtonPrimary.hideLoading()
                callback(success)
            }
        }
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.private_group_magazine_accept_invite_cover, this)
        addView(actionBar)
    }

    override fun onMeasure(measureWidthSpec: Int, measureHeightSpec: Int) {
        val width = MeasureSpec.getSize(measureWidthSpec)
        // The parent's height spec is ignored; the measured height always equals the screen
        // height.
        val height = DimensionUtils.getScreenHeight()

        setMeasuredDimension(width, height)

        measureChildView(backgroundImageView, measureWidthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))

        measureChildView(actionBar, measureWidthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST))
        val actionBarHeight = getMeasuredHeightWithMargins(actionBar)
        // actionBarHeight is passed as used height, so the cover is limited to the rest of the
        // screen, e.g. a 1920 px screen with a 200 px action bar leaves at most 1720 px, less
        // padding and margins.
        measureChildWithMargins(coverView, measureWidthSpec, 0, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), actionBarHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {

        val layoutW = right - left
        var top = 0

        // The background's result is not added to top, so the cover is drawn over it starting at
        // the same offset.
        layoutChild(backgroundImageView, top, 0, layoutW, Gravity.CENTER)
        // top advances by what layoutChild returns for the cover, which places the action bar
        // below it.
        top += layoutChild(coverView, top, 0, layoutW, Gravity.CENTER_HORIZONTAL)

        layoutChild(actionBar, top, 0, layoutW, Gravity.CENTER_HORIZONTAL)
    }
}
