/*
 * Runs the settings jobs for sign-out, password change and about against a test server, each in a
 * new process, with the test user signed in and the settings screen open. Sign-out is checked
 * twice: cancelling leaves the session, and confirming ends it on the server and in the app. After
 * that, a home screen that was already open and a freshly launched one must both show none of the
 * user's boards. The password test follows the submit button through the field rules until the
 * server stores the new value. The about test reads the version and device id and opens the
 * licenses.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.support.v4.app.DialogFragment
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.board.CarouselAdapter
import flipboard.gui.board.HomeApp
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.boardTitles
import flipboard.gui.board.shownTexts
import flipboard.service.FlipboardManager
import flipboard.start.AppLaunch
import flipboard.start.NewProcessRunner
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 24-26: sign out, change password and about, as the settings open them. */
@RunWith(NewProcessRunner::class)
class AccountScreensJobTest {
    private lateinit var settings: SettingsActivity

    @Before
    fun start() {
        TestServer.start()
        AppLaunch.installProviders()
        AppLaunch.signIn("alice@example.com", "stargazer42")
        settings = AppLaunch.follow(Intent(RuntimeEnvironment.getApplication(), SettingsActivity::class.java)) as SettingsActivity
    }

    @Test
    fun signOut_cancelKeepsTheUser_confirmEndsTheSessionAndHomeShowsNoneOfHerBoards() {
        val aliceBoards = listOf("SCIENCE", "SPACE", "STREET FOOD FINDS")
        FlipboardManager.instance.setNeedsOnboarding(false)
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, HomeCarouselActivity.createIntent(settings, "launch")).setup().get()
        val pager = home.findViewById<ViewPager>(R.id.home_carousel_viewpager)
        // Waits until home shows all three boards, so their later absence comes from the sign-out
        // and not from a load that never finished.
        HomeApp.waitFor(true) { boardTitles(pager).containsAll(aliceBoards) }

        var logOut = AppLaunch.tapText(settings, "Sign out") as LogOutActivity
        signOutDialog(logOut).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Cancelling finishes the sign-out screen with RESULT_CANCELED and returns to settings
        // with the user still signed in.
        assertEquals(settings, AppLaunch.follow())
        assertTrue(logOut.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(logOut).resultCode)
        assertTrue(FlipboardManager.instance.user.isLoggedIn)

        logOut = AppLaunch.tapText(settings, "Sign out") as LogOutActivity
        signOutDialog(logOut).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The server's record for user 1001 must leave its signed-in state before the local user
        // is checked for being anonymous.
        TestServer.waitUntil { !TestServer.isSignedIn(1001) }
        assertTrue(FlipboardManager.instance.user.isAnonymous())
        assertTrue(logOut.isFinishing)
        // Waits until the filtered list is empty, meaning none of the user's boards remain in the
        // open pager.
        HomeApp.waitFor(emptyList<String>()) { boardTitles(pager).filter { it in aliceBoards } }
        // its cover has the signed-out cover stories (Technology's among them), not hers
        HomeApp.waitFor(true) { "Open hardware boards get faster and cheaper" in shownTexts((pager.adapter as CarouselAdapter).getSectionPage(0)!!.flipView) }
        // A fresh home screen shows that the sign-out persisted and was not only pushed to the
        // pager that was already open.
        val relaunched = Robolectric.buildActivity(HomeCarouselActivity::class.java, HomeCarouselActivity.createIntent(settings, "launch")).setup().get()
        AppLaunch.settle()
        assertEquals(emptyList<String>(), boardTitles(relaunched.findViewById(R.id.home_carousel_viewpager)).filter { it in aliceBoards })
    }

    /**
     * Finds the confirmation by its fragment tag "sign_out"; the casts fail if the screen shows no
     * such dialog.
     */
    private fun signOutDialog(logOut: LogOutActivity) =
            (logOut.supportFragmentManager.findFragmentByTag("sign_out") as DialogFragment).dialog as AlertDialog

    @Test
    fun changePassword_needsBothFieldsAndSixCharacters_thenTheServerHasIt() {
        val screen = AppLaunch.tapText(settings, "Change password") as GenericActivity
        val existing = screen.findViewById<TextView>(R.id.update_password_existing)
        val new = screen.findViewById<TextView>(R.id.update_password_new)
        val submit = screen.findViewById<View>(R.id.update_password_button)
        assertFalse(submit.isEnabled)
        new.text = "moonwalk9"
        assertFalse(submit.isEnabled)
        // Spaces alone count as an empty field, so the button stays off.
        existing.text = "   "
        assertFalse(submit.isEnabled)
        existing.text = "stargazer42"
        assertTrue(submit.isEnabled)
        // Five characters are one short of the six needed, so a valid existing password does not
        // turn the button on again.
        new.text = "short"
        assertFalse(submit.isEnabled)
        new.text = "moonwalk9"
        submit.performClick()
        // Submitting succeeds only once the server holds the new password, and then the screen
        // finishes.
        TestServer.waitUntil { TestServer.user(1001)!!.password == "moonwalk9" }
        TestServer.waitUntil { screen.isFinishing }
    }

    @Test
    fun about_showsTheVersionAndTheDevice() {
        val about = AppLaunch.tapText(settings, "About") as AboutActivity
        val texts = AppLaunch.texts(about)
        // The title must be followed by " 1.0"; the full list of texts is the failure message.
        assertTrue(texts.toString(), texts.contains(about.getString(R.string.flipboard_app_title) + " 1.0"))
        assertTrue(texts.contains(FlipboardManager.instance.udid))
        about.findViewById<View>(R.id.about_licenses).performClick()
        // Gives the licenses dialog 200 ms to appear before the latest dialog is checked.
        AppLaunch.settle(200)
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing)
    }
}
