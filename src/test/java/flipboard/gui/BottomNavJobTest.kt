/*
 * Checks the bottom navigation. It first picks a device id that the experiment bucketing puts in
 * buckets 1 to 3 and writes it as ANDROID_ID, then starts the server and signs in through first
 * run. The test then clicks the tabs in a mixed order, moves a contents tile to another section
 * and checks its spinner, and opens home with a notifications nav target.
 */
package flipboard.gui

import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ViewFlipper
import flipboard.abtest.ExperimentBucketing
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.personal.TocGridTile
import flipboard.gui.section.SectionTesting
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.start.AppLaunch
import flipboard.start.NewProcessRunner
import flipboard.testing.TestServer
import flipboard.toolbox.IdUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Job 5: the bottom navigation, on a device in the bottom-nav group of experiment 368. */
@RunWith(NewProcessRunner::class)
class BottomNavJobTest {
    @Test
    fun fiveTabsSwitchPages_andANavTargetPicksItsPage() {
        val app = RuntimeEnvironment.getApplication()
        // Scans device-1 to device-5000 and keeps the first id whose hash falls in buckets 1 to 3.
        // If none does, first throws NoSuchElementException.
        val androidId = (1..5000).map { "device-$it" }.first { ExperimentBucketing.bucketOf(368, IdUtil.hash(it)) in 1..3 }
        // The id is written before the server starts and the app launches.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
        TestServer.start()
        AppLaunch.installProviders()
        val home = AppLaunch.signInDuringFirstRun("alice@example.com", "stargazer42")
        assertTrue(UsesBottomNav)
        val flipper = home.findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper)
        val tabs = home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav)
        assertEquals(5, tabs.childCount)
        assertEquals(0, flipper.displayedChild)
        // Each tab index must show the flipper child of the same index. The mixed order checks
        // switching from several different previous tabs.
        for (page in listOf(3, 1, 4, 2, 0)) {
            tabs.getChildAt(page).performClick()
            assertEquals(page, flipper.displayedChild)
        }
        // a contents tile given another section while on screen follows that section only
        tabs.getChildAt(1).performClick()
        AppLaunch.settle(100)
        val tile = SectionTesting.find(flipper, TocGridTile::class.java)!!
        val old = tile.section!!
        // The replacement is any other user section that is not currently loading.
        tile.section = FlipboardManager.instance.user.sections.first { it !== old && !it.inProgress.get() }
        // The event goes to the old section's bus after the swap; once the looper runs, the tile's
        // spinner must be GONE.
        old.itemEventBus.post(Section.SectionEvent.Loading(false))
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, tile.findViewById<View>(R.id.toc_grid_tile_spinner).visibility)
        val notifications = AppLaunch.follow(HomeCarouselActivity.createIntent(app, "push", HomeCarouselActivity.NavTarget.NotificationsTarget()))
        // The notifications target must open the flipper on child 3, the same index clicked in the
        // tab loop above.
        assertEquals(3, notifications.findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper).displayedChild)
    }
}
