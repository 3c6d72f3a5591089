package flipboard.service.external

import android.app.Activity
import android.content.Intent
import flipboard.activities.ServiceLoginActivity
import flipboard.app.CoreInitializer
import flipboard.service.FlipboardManager
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Job 23: signing in with Google, Facebook, Twitter or Samsung. No such service is reachable here,
 * so each sign-in ends as the user cancelling it: the screen closes and nobody is signed in.
 */
@RunWith(RobolectricTestRunner::class)
class ThirdPartySignInJobTest {

    @Before
    fun start() {
        TestServer.start()
        CoreInitializer.initialize(RuntimeEnvironment.getApplication())
    }

    private fun signIn(service: String): ServiceLoginActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ServiceLoginActivity::class.java)
                .putExtra(ServiceLoginActivity.EXTRA_SERVICE, service)
        return Robolectric.buildActivity(ServiceLoginActivity::class.java, intent).setup().get()
    }

    /** The service's own sign-in screen answers "cancelled", as it does when the user backs out. */
    private fun cancelOwnScreen(activity: ServiceLoginActivity) {
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
    }

    private fun assertClosedSignedOut(activity: ServiceLoginActivity) {
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertFalse(FlipboardManager.getInstance().user.isLoggedIn)
        assertFalse(TestServer.requests().any { it.contains("loginWithService") })
    }

    @Test
    fun everyServiceEndsCancelled() {
        val google = signIn("googleplus")
        assertFalse(google.isFinishing)
        cancelOwnScreen(google)
        assertClosedSignedOut(google)

        assertClosedSignedOut(signIn("facebook"))
        assertClosedSignedOut(signIn("twitter"))

        val samsung = signIn("samsung")
        assertFalse(samsung.isFinishing)
        cancelOwnScreen(samsung)
        assertClosedSignedOut(samsung)
    }
}
