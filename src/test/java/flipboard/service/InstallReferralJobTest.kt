package flipboard.service

import android.content.Context
import android.content.Intent
import android.os.Looper
import flipboard.activities.LaunchActivity
import flipboard.app.CoreInitializer
import flipboard.curatedpackage.PackageFeedActivity
import flipboard.start.NewProcessRunner
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 28: an install from a shared short link opens what the link names on the first launch. */
// a sandbox of its own: a new install, whose first-launch state no other test sees
@RunWith(NewProcessRunner::class)
class InstallReferralJobTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        TestServer.start()
        CoreInitializer.initialize(app)
    }

    @Test
    fun theReferredLinkIsResolvedAndOpenedAtFirstLaunch() {
        app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.packageName)
                .putExtra("referrer", "utm_source=newsletter&utm_medium=email&flipit=https%3A%2F%2Fflip.it%2Fweekend"))
        shadowOf(Looper.getMainLooper()).idle()
        val prefs = app.getSharedPreferences(FlipboardManager.PREFS_NAME, Context.MODE_PRIVATE)
        TestServer.waitUntil(20000) { prefs.getString(LaunchActivity.playstoreRedirectKey, null) != null }

        FlipboardManager.getInstance().setNeedsOnboarding(true)
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        var opened: Intent? = null
        TestServer.waitUntil(20000) { shadowOf(app).nextStartedActivity?.also { opened = it }?.component?.className == PackageFeedActivity::class.java.name }
        assertEquals("package/weekend-reads", opened!!.getStringExtra("extra_section_id"))
        // handled once: the next launch goes the usual way
        assertNull(prefs.getString(LaunchActivity.playstoreRedirectKey, null))
    }
}
