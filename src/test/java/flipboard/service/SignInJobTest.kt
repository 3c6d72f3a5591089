/*
 * Drives the email sign-in screen under Robolectric against the local test server and checks both
 * outcomes. Known credentials finish the screen with RESULT_OK and load that account's uid,
 * username and magazines into the app's user. A wrong password leaves the screen open, shows the
 * unauthorized toast and opens no session on the server. NewProcessRunner gives each test a fresh
 * sandbox, so setUp must start the server and create the manifest's providers before any screen is
 * built. The signIn helper fills both fields, clicks submit and returns at once, so each test then
 * polls with TestServer.waitUntil for an outcome it can observe.
 */
package flipboard.service

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import flipboard.activities.AccountLoginActivity
import flipboard.app.R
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
import org.robolectric.shadows.ShadowToast

/** Job 22: email sign-in on the sign-in screen, against the replacement server. */
@RunWith(NewProcessRunner::class)
class SignInJobTest {
    @Before
    fun setUp() {
        // The server is started before the providers are created, because provider start-up sends
        // requests to it, as StartUpJobTest shows.
        TestServer.start()
        AppLaunch.installProviders()
    }

    private fun signIn(email: String, password: String): AccountLoginActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), AccountLoginActivity::class.java)
            .putExtra(AccountLoginActivity.EXTRA_SIGN_IN, true)
        // Robolectric's setup() takes the activity through create, start, postCreate, resume and
        // visible, so the views exist and accept clicks before the fields are filled.
        val activity = Robolectric.buildActivity(AccountLoginActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.account_login_email).setText(email)
        activity.findViewById<EditText>(R.id.account_login_password).setText(password)
        // The click only starts the sign-in, and the helper returns without waiting, so every
        // caller has to wait for its own sign of completion.
        activity.findViewById<View>(R.id.account_login_submit).performClick()
        return activity
    }

    @Test
    fun knownUserSignsInWithTheirData() {
        val activity = signIn("alice@example.com", "stargazer42")
        // The screen finishes only once the server's answer has been handled, so waiting on
        // isFinishing keeps the assertions below from running early.
        TestServer.waitUntil { activity.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val user = FlipboardManager.instance.user
        assertTrue(user.isLoggedIn)
        assertEquals("1001", user.uid)
        assertEquals("alice", user.getUsername(Section.SERVICE_FLIPBOARD))
        // The titles are compared as an ordered list, so the order of the magazines is checked as
        // well as their names.
        assertEquals(listOf("Night Sky Notes", "Trail Journal"), user.magazines.map { it.title })
        assertTrue(TestServer.isSignedIn(1001))
    }

    @Test
    fun wrongPasswordLeavesTheAppSignedOut() {
        val activity = signIn("alice@example.com", "not-her-password")
        val expected = activity.getString(R.string.generic_unauthorized_err_msg)
        // A failed sign-in does not finish the screen, so the test waits for the toast whose text
        // equals the unauthorized message instead.
        TestServer.waitUntil { ShadowToast.getTextOfLatestToast() == expected }

        assertFalse(activity.isFinishing)
        assertFalse(FlipboardManager.instance.user.isLoggedIn)
        assertFalse(TestServer.isSignedIn(1001))
    }
}
