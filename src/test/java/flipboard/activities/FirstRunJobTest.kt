/*
 * Drives the first-run screens through AppLaunch in a fresh process per test, against the local
 * test server started before each test. The first test walks the cover, the category page and the
 * topic picker, checking each button's enabled state as items are picked and unpicked, and checks
 * where the last tap lands. The second test opens home from a shortcut intent while first launch
 * is still pending, and checks the cover's one-time greeting dialog.
 */
package flipboard.activities

import android.support.v4.app.DialogFragment
import android.view.View
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import flipboard.start.AppLaunch
import flipboard.start.NewProcessRunner
import flipboard.testing.TestServer
import flipboard.util.OnboardingPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** Job 3: the first-run pages, the topic picker's minimum and the first-launch messages. */
@RunWith(NewProcessRunner::class)
class FirstRunJobTest {
    @Before
    fun start() {
        // The server must be up and the providers installed before either test follows an intent
        // into the app.
        TestServer.start()
        AppLaunch.installProviders()
    }

    @Test
    fun nextNeedsACategory_pickedOnesAreFollowed_continueNeedsThreeTopics() {
        val first = AppLaunch.follow(AppLaunch.launcherIntent())
        AppLaunch.tap(first, R.id.first_launch_cover_continue)
        val next = first.findViewById<View>(R.id.first_run_done_button)
        // With no category picked, Next starts disabled. One pick enables it, and tapping the same
        // name again unpicks it, so the button turns off again.
        assertFalse(next.isEnabled)
        AppLaunch.tapText(first, "Space")
        assertTrue(next.isEnabled)
        AppLaunch.tapText(first, "Space")
        assertFalse(next.isEnabled)
        AppLaunch.tapText(first, "Travel")
        // Tapping Next returns the topic picker activity. By then the picked category is already
        // one of the user's followed sections.
        val picker = AppLaunch.tap(first, R.id.first_run_done_button)
        assertTrue(FlipboardManager.instance.user.sections.any { it.remoteId == "topic/travel" })

        val go = picker.findViewById<TextView>(R.id.topic_picker_continue_button)
        for (topic in listOf("Technology", "Science")) AppLaunch.tapText(picker, topic)
        assertFalse(go.isEnabled)
        // With two topics picked against a minimum of three, the label counts down: 3 - 2 = 1
        // more.
        assertEquals("Pick 1 more", go.text.toString())
        AppLaunch.tapText(picker, "Space")
        assertTrue(go.isEnabled)
        AppLaunch.tapText(picker, "Space")
        assertFalse(go.isEnabled)
        AppLaunch.tapText(picker, "Space")
        assertEquals(HomeCarouselActivity::class.java, AppLaunch.tap(picker, R.id.topic_picker_continue_button).javaClass)
        assertEquals(3, OnboardingPrefs.getOnboardingState())
    }

    @Test
    fun homeOpenedDuringFirstLaunch_greetsOnTheCoverOnce() {
        val home = HomeCarouselActivity.createIntent(RuntimeEnvironment.getApplication(), "shortcut")
        val cover = AppLaunch.follow(home) as FirstLaunchActivity
        // The greeting is found by its fragment tag. The later launch through the launcher must
        // not add it again.
        val greeting = cover.supportFragmentManager.findFragmentByTag("smartlink_message") as DialogFragment
        assertTrue(greeting.dialog!!.isShowing)
        val again = AppLaunch.follow(AppLaunch.launcherIntent()) as FirstLaunchActivity
        assertNull(again.supportFragmentManager.findFragmentByTag("smartlink_message"))
    }
}
