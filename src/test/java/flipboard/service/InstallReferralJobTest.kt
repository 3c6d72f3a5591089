package flipboard.service

import android.content.Context
import android.content.Intent
import android.os.Looper
import flipboard.activities.LaunchActivity
import flipboard.activities.SectionActivity
import flipboard.app.CoreInitializer
import flipboard.curatedpackage.PackageFeedActivity
import flipboard.start.AppLaunch
import flipboard.start.NewProcessRunner
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/** Job 28: an install from a shared short link opens what the link names on the first launch (a package, a magazine). */
// a sandbox of its own: a new install, whose first-launch state no other test sees
@RunWith(NewProcessRunner::class)
class InstallReferralJobTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        TestServer.start()
        CoreInitializer.initialize(app)
    }

    /** The install's referrer names [link]; the first launch then starts the screen of class [opens], whose intent is given. */
    private fun launchReferred(link: String, opens: Class<*>): Intent {
        app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.packageName)
                .putExtra("referrer", "utm_source=newsletter&utm_medium=email&flipit=" + URLEncoder.encode(link, "UTF-8")))
        shadowOf(Looper.getMainLooper()).idle()
        val prefs = app.getSharedPreferences(FlipboardManager.PREFS_NAME, Context.MODE_PRIVATE)
        TestServer.waitUntil(20000) { prefs.getString(LaunchActivity.playstoreRedirectKey, null) != null }

        FlipboardManager.getInstance().setNeedsOnboarding(true)
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        var opened: Intent? = null
        TestServer.waitUntil(20000) { shadowOf(app).nextStartedActivity?.also { opened = it }?.component?.className == opens.name }
        // handled once: the next launch goes the usual way
        assertNull(prefs.getString(LaunchActivity.playstoreRedirectKey, null))
        return opened!!
    }

    @Test
    fun theReferredLinkIsResolvedAndOpenedAtFirstLaunch() {
        val opened = launchReferred("https://flip.it/weekend", PackageFeedActivity::class.java)
        assertEquals("package/weekend-reads", opened.getStringExtra("extra_section_id"))
    }

    @Test
    fun aReferredMagazineShowsAtFirstLaunch() {
        val opened = launchReferred("https://flip.it/night-sky", SectionActivity::class.java)
        assertEquals("flipboard/magazine/m1001-1", opened.getStringExtra("extra_section_id"))
        val magazine = AppLaunch.start(opened)
        assertFalse(magazine.isFinishing)
        TestServer.waitUntil(20000) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); "Planets in line this week" in AppLaunch.texts(magazine) }
    }
}
