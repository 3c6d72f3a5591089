package flipboard.gui.community

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.DialogUtil
import flipboard.gui.board.BottomSheetTransformer
import flipboard.service.FeedUpdater
import flipboard.service.Section

/**
 * Asks a non-member to join a community group before posting to it.
 */
object JoinCommunityPrompt {
    /**
     * Shows the join form in the activity's bottom sheet; once joined the sheet closes and the
     * group's feed is refreshed, so its membership is current.
     */
    @JvmStatic
    fun show(activity: FlipboardActivity, section: Section, navFrom: String) {
        val sheet = activity.bottomSheetLayout
        val joinView = CommunityGroupJoinView(activity, section, navFrom) {
            sheet.dismissSheet()
            DialogUtil.showSuccess(activity, activity.getString(R.string.community_group_joined_message))
            FeedUpdater.updateFeed(section, false)
        }
        sheet.showWithSheetView(joinView.contentView, BottomSheetTransformer())
        sheet.expandSheet()
    }
}
