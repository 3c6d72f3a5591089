/*
 * Fills in the account form of the login activity and submits it against the test server, then
 * checks both sides: what the activity returns and whom the app's manager holds as user, and which
 * accounts the server knows and has signed in.
 */
package flipboard.util

import android.app.Activity
import android.widget.EditText
import flipboard.activities.AccountLoginActivity
import flipboard.app.CoreInitializer
import flipboard.res.R
import flipboard.service.FlipboardManager
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 22: a new reader creates an account with email and password. */
@RunWith(RobolectricTestRunner::class)
class SignUpJobTest {

    /**
     * Each test begins with a fresh server and an initialized core.
     */
    @Before
    fun start() {
        TestServer.start()
        CoreInitializer.initialize(RuntimeEnvironment.getApplication())
    }

    /**
     * Resets the user data afterward so a signed-in reader from one test does not carry into the
     * next.
     */
    @After
    fun signOut() {
        FlipboardManager.getInstance().resetUserData()
    }

    private fun signUp(email: String, password: String): AccountLoginActivity {
        // Returns the activity right after the click; the sign-up completes later, so callers
        // wait.
        val intent = AccountLoginActivity.createIntent(RuntimeEnvironment.getApplication(), false, false, "test", false)
        val activity = Robolectric.buildActivity(AccountLoginActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.account_login_email).setText(email)
        activity.findViewById<EditText>(R.id.account_login_password).setText(password)
        activity.findViewById<EditText>(R.id.account_login_name).setText("New Reader")
        activity.findViewById<android.view.View>(R.id.account_login_submit).performClick()
        return activity
    }

    @Test
    fun aNewEmailCreatesTheAccountAndSignsTheReaderIn() {
        val activity = signUp("new.reader@example.com", "paper-plane-9")
        TestServer.waitUntil(20000) { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The extra defaults to true here, so false shows the activity reported a new user.
        assertFalse(shadowOf(activity).resultIntent.getBooleanExtra(AccountLoginActivity.EXTRA_EXISTING_USER, true))

        val account = TestServer.user("new.reader@example.com")!!
        val user = FlipboardManager.getInstance().user
        // The app's user id must be the server's id for the new account.
        assertEquals(account.userid.toString(), user.uid)
        assertNotNull(user.getAccount("flipboard"))
        assert(user.isLoggedIn)
        assert(TestServer.isSignedIn(account.userid))
    }

    @Test
    fun aTakenEmailIsRefusedWithTheServersMessage() {
        // The uid before the attempt, to show a refused sign-up leaves the user unchanged.
        val before = FlipboardManager.getInstance().user.uid
        val activity = signUp("alice@example.com", "another-pass-1")
        TestServer.waitUntil(20000) { ShadowToast.getTextOfLatestToast()?.contains("exists already") == true }
        assertFalse(activity.isFinishing)
        assertEquals(before, FlipboardManager.getInstance().user.uid)
    }
}
