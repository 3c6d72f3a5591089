/*
 * Opens the notifications tab of the bottom-navigation home and checks that its list shows the
 * server's notifications and shared items. It also checks that the tab requested the user's
 * notifications feed. Rows are then tapped to check that each opens a section with its stories.
 */
package flipboard.gui.notifications

import android.widget.ViewFlipper
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.personal.TabsApp
import flipboard.gui.section.SectionTesting
import flipboard.start.AppLaunch
import flipboard.start.NewProcessRunner
import flipboard.testing.TestServer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Job 15: the notifications tab of the bottom navigation. */
@RunWith(NewProcessRunner::class)
class NotificationsJobTest {
    @Test
    fun tab_showsTheServersNotifications_andATapOpensItsSection() {
        val home = TabsApp.home()
        TabsApp.tab(home, 3)
        // The flipper holds one page per tab, so child 3 is the page for the tab tapped above.
        val page = home.findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper).getChildAt(3)
        TabsApp.waitForText(home, "Bob Brown followed you")
        val texts = SectionTesting.texts(page)
        // Each failure message names the missing text and lists all texts found on the page.
        for (shown in listOf("Recent", "Shared with you", "Carol Diaz liked Planets in line this week", "See everything shared with you")) {
            assertTrue("$shown in $texts", shown in texts)
        }
        assertTrue(TestServer.requests().any { it.startsWith("POST v1/users/updateFeed?sections=auth/flipboard/notifications/1001&") })

        val shown = TabsApp.tapRow(page, "Bob Brown followed you")
        assertTrue(shown is SectionActivity)
        TabsApp.waitForText(shown, "Dumplings at the night market")
        // The same tab page is searched again; tapRow follows to whatever activity this row
        // starts.
        val shared = TabsApp.tapRow(page, "See everything shared with you")
        TabsApp.waitForText(shared, "A story Bob shared with you")
    }
}
