package flipboard.service

import flipboard.activities.ActivityVisitor
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.gui.section.SectionNavigator

/**
 * After a service relogin: the section on screen is refreshed, or opened again when the activity
 * that remains does not show it.
 */
class SectionLaunchAction : ActivityVisitor<FlipboardActivity> {
    override fun visit(activity: FlipboardActivity) {
        val section = FlipboardManager.getInstance().currentSection ?: return
        section.reloginRequired = false
        FeedUpdater.refreshSection(section, false)
        if (activity !is SectionActivity) {
            SectionNavigator.forSection(section).launchSection(activity, "relogin")
        }
    }
}
