/*
 * Starts the whole app from its launcher intent through AppLaunch and checks where each path ends.
 * A first launch goes from the cover to the categories and then to a topic picker filled by the
 * server. Picking three topics opens home, and the server's device record comes to follow them. A
 * user who signed in during the first run and launches again reaches home, or the contents screen
 * on a tablet. NewProcessRunner gives each test its own sandbox, so no static state carries over
 * between tests.
 */
package flipboard.start

import flipboard.activities.FirstLaunchActivity
import flipboard.activities.TopicPickerActivity
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.service.FlipboardManager
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Job 1: the app as the launcher starts it, on a first launch and on later ones. */
@RunWith(NewProcessRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLaunchJobTest {
    @Before
    fun start() {
        TestServer.start()
        // As at a real process start, the providers are created before any activity, with the
        // server already running for their start-up requests.
        AppLaunch.installProviders()
    }

    @Test
    fun firstLaunch_coverThenCategoriesThenTheServersTopics() {
        // follow keeps going through any screens the launcher activity starts and returns the
        // first one that stays.
        val cover = AppLaunch.follow(AppLaunch.launcherIntent())
        assertEquals(FirstLaunchActivity::class.java, cover.javaClass)
        val pages = AppLaunch.tap(cover, R.id.first_launch_cover_continue)
        // The category page lists these names, and one of them is tapped below.
        assertTrue(AppLaunch.texts(pages).containsAll(listOf("Technology", "Science", "Space")))
        AppLaunch.tapText(pages, "Science")
        val picker = AppLaunch.tap(pages, R.id.first_run_done_button)
        assertEquals(TopicPickerActivity::class.java, picker.javaClass)
        // The topic picker shows topics supplied by the server, Travel among them.
        assertTrue(AppLaunch.texts(picker).containsAll(listOf("Technology", "Science", "Space", "Travel")))
    }

    @Test
    fun pickingThreeTopics_followsThemAndOpensHome() {
        val home = AppLaunch.pickDuringFirstRun("Travel", listOf("Technology", "Science", "Space"))
        assertEquals(HomeCarouselActivity::class.java, home.javaClass)
        val device = TestServer.server.store.device(FlipboardManager.instance.udid)
        // The server records the follows from background requests, so the test polls. The ids are
        // the lower-case topic names with a "topic/" prefix.
        TestServer.waitUntil { device.following.containsAll(listOf("topic/technology", "topic/science", "topic/space")) }
    }

    @Test
    fun laterLaunch_opensHomeWithTheFavouritesOfTheSignedInUser() {
        // Signing in during the first run leaves the account signed in, so the launch that follows
        // is a later launch by that user.
        AppLaunch.signInDuringFirstRun("alice@example.com", "stargazer42")
        val home = AppLaunch.follow(AppLaunch.launcherIntent())
        assertEquals(HomeCarouselActivity::class.java, home.javaClass)
        // The board titles are matched in upper case, as the home screen shows them.
        assertTrue(AppLaunch.texts(home).containsAll(listOf("SCIENCE", "SPACE", "STREET FOOD FINDS")))
        // the first board, fetched on the first run, shows its stories again from the stored copy
        assertTrue(AppLaunch.texts(home, true).contains("Bees can count to four, a study finds"))
    }

    @Test
    fun laterLaunch_onATablet_opensTheContents() {
        // Setting the tablet qualifiers before anything starts makes the same later launch end on
        // TabletTocActivity and not on the phone's home.
        RuntimeEnvironment.setQualifiers(AppStart.SIZES["tablet"])
        AppLaunch.signInDuringFirstRun("alice@example.com", "stargazer42")
        val home = AppLaunch.follow(AppLaunch.launcherIntent())
        assertEquals(TabletTocActivity::class.java, home.javaClass)
        assertTrue(AppLaunch.texts(home).contains("Alice Archer"))
    }
}
