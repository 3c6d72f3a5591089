/*
 * Exercises the start-up alerts against settings served by the test server. Each test writes
 * config.json, forces a refresh of the cached file and waits until AppSettings reflects it, then
 * opens home or calls AlertHelper directly. Before each test the launch count, the update-alert
 * count and the rating keys are reset, and any pending rating request is consumed. After each test
 * the server is restarted and the settings are awaited back to their defaults, so later tests see
 * no version alerts. Dialogs are found by fragment tag, and the main looper is idled so posted
 * work runs before assertions.
 */
package flipboard.service

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import flipboard.activities.DetailActivity
import flipboard.activities.FlipboardActivity
import flipboard.app.CoreInitializer
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.dialog.ActionDialog
import flipboard.model.FeedItem
import flipboard.testing.TestServer
import flipboard.util.ActivityUtils
import flipboard.util.ActivityVisitor
import flipboard.util.HappyUserTracker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Job 31: the alerts at start-up (a newer version of the app, the rate-me prompt). */
@RunWith(RobolectricTestRunner::class)
class AlertsJobTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = FlipboardManager.getInstance()
    private val prefs get() = manager.sharedPrefs
    /**
     * One day in milliseconds, used to backdate the stored rating time.
     */
    private val day = 24 * 60 * 60 * 1000L

    @Before
    fun start() {
        TestServer.start()
        CoreInitializer.initialize(app)
        manager.setNeedsOnboarding(false)
        if (manager.user.isLoggedIn) manager.resetUserData()
        // Five launches with no stored rating state and no update alerts counted, the same
        // baseline for every test.
        prefs.edit().putInt(FlipboardManager.LAUNCH_COUNT_KEY, 5).putInt("update_alert_count", 0)
                .remove(HappyUserTracker.rateTimeKey).remove(HappyUserTracker.rateStateKey).commit()
        // Consumes a rating request a previous test may have left set, so later
        // takeRatingRequested checks see only this test's prompt.
        HappyUserTracker.takeRatingRequested()
    }

    @After
    fun serverSettings() {
        TestServer.start()
        // The ready check expects a market: rating URL and no version limits, which means the
        // defaults are served again.
        serveConfig { it.AppLatestVersion == null && it.AppMinimumVersion == null && it.AppRatingURL?.startsWith("market:") == true }
    }

    /** The app reads its settings file again (as its periodic refresh does) until [ready] holds. */
    private fun serveConfig(json: String? = null, ready: (flipboard.model.ConfigSetting) -> Boolean) {
        json?.let { TestServer.server.store.putStaticFile("config.json", it) }
        // The refresh completes later, so the wait below polls until the parsed settings match.
        manager.getCachedFile("config.json").refresh()
        TestServer.waitUntil(20000) { ready(AppSettings.getSettings()) }
    }

    private fun openHome(): HomeCarouselActivity {
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, HomeCarouselActivity.createIntent(app, "test")).setup().get()
        ShadowLooper.idleMainLooper()
        return home
    }

    private fun updateAlert(home: HomeCarouselActivity) = home.supportFragmentManager.findFragmentByTag("upgrade") as ActionDialog?

    @Test
    fun aNewerVersionIsOfferedAtHome_andUpdateOpensTheDownloadPage() {
        serveConfig("{\"AppLatestVersion\":\"9.0\",\"AppDownloadURL\":\"https://example.org/get-the-app\"}") { it.AppLatestVersion == "9.0" }
        val home = openHome()
        val alert = updateAlert(home)!!
        val buttons = alert.dialog as AlertDialog
        // A newer but not required version keeps the negative button visible, so the alert can be
        // set aside.
        assertTrue(buttons.getButton(DialogInterface.BUTTON_NEGATIVE).visibility == View.VISIBLE)
        buttons.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.org/get-the-app", opened.dataString)
    }

    @Test
    fun theUpdateAlertWaitsADay_andStopsAfterTheConfiguredCount() {
        serveConfig("{\"AppLatestVersion\":\"9.0\",\"MaxUpdateAlerts\":2}") { it.AppLatestVersion == "9.0" }
        val home = openHome()
        updateAlert(home)!!.dismiss()
        // Asking again right after dismissing shows nothing, and the counter stays at 1 from the
        // first showing.
        AlertHelper.showStartupAlerts(home)
        ShadowLooper.idleMainLooper()
        assertNull(updateAlert(home))
        assertEquals(1, prefs.getInt("update_alert_count", 0))

        // Backdating rateTimeKey by two days is what lets the second update alert through here.
        prefs.edit().putLong(HappyUserTracker.rateTimeKey, System.currentTimeMillis() - 2 * day).commit()
        AlertHelper.showStartupAlerts(home)
        ShadowLooper.idleMainLooper()
        updateAlert(home)!!.dismiss()
        ShadowLooper.idleMainLooper()

        prefs.edit().putLong(HappyUserTracker.rateTimeKey, System.currentTimeMillis() - 2 * day).commit()
        AlertHelper.showStartupAlerts(home)
        ShadowLooper.idleMainLooper()
        // Two alerts shown reach MaxUpdateAlerts of 2, so this third attempt shows none despite
        // the backdated time.
        assertNull(updateAlert(home))
    }

    @Test
    fun belowTheMinimumVersionTheAlertCannotBeSetAside() {
        serveConfig("{\"AppMinimumVersion\":\"2.0\"}") { it.AppMinimumVersion == "2.0" }
        val home = openHome()
        val alert = updateAlert(home)!!
        // Below the minimum version the negative button is hidden; cancelling the dialog then
        // finishes home.
        assertFalse((alert.dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).visibility == View.VISIBLE)
        alert.dialog!!.cancel()
        ShadowLooper.idleMainLooper()
        assertTrue(home.isFinishing)
    }

    @Test
    fun aHappyReaderIsAskedToRateAfterEnoughLaunchesAndReads_unlessAlreadyAnswered() {
        serveConfig("{\"AppRatingURL\":\"https://example.org/rate-the-app\"}") { it.AppRatingURL == "https://example.org/rate-the-app" }
        val now = System.currentTimeMillis()
        // Twelve launches, the last rating and crash eight days back and three recent launches set
        // the other conditions, so the number of reads is the only thing that varies.
        prefs.edit().putInt(FlipboardManager.LAUNCH_COUNT_KEY, 12).putInt(HappyUserTracker.rateLaunchKey, 1)
                .putLong(HappyUserTracker.rateTimeKey, now - 8 * day).remove(HappyUserTracker.detailViewsKey)
                .putLong("happy_user_key_last_crash", now - 8 * day)
                .putStringSet("active_user_key_app_launches", setOf("${now - 3}", "${now - 2}", "${now - 1}")).commit()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // nine stories read in the reader are not yet enough; the tenth is
        val section = Section("topic/reads", "topic", "Reads", "flipboard", null, false)
        section.addItem(FeedItem("post").apply { id = "read-1"; title = "A story"; sourceURL = TestServer.baseUrl + "articles/sci-1" })
        manager.user.addSection(section)
        fun read() = Robolectric.buildActivity(DetailActivity::class.java, ActivityUtils.intentFor(app, "read-1", section.remoteId, false, "test")).setup()
        // Each setup of the detail activity for the same item counts as one read, so nine setups
        // make nine reads.
        repeat(9) { read() }
        AlertHelper.showStartupAlerts(activity)
        // takeRatingRequested returns the flag and clears it, so each check sees only the
        // showStartupAlerts call just before it.
        assertFalse(HappyUserTracker.takeRatingRequested())
        read()
        AlertHelper.showStartupAlerts(activity)
        assertTrue(HappyUserTracker.takeRatingRequested())

        // the card's "Rate it" opens the configured page and keeps the answer: the prompt does not come back
        LayoutInflater.from(activity).inflate(R.layout.item_rate_me, null).findViewById<View>(R.id.rate_me_rate).performClick()
        assertEquals("https://example.org/rate-the-app", shadowOf(activity).nextStartedActivity.dataString)
        AlertHelper.showStartupAlerts(activity)
        assertFalse(HappyUserTracker.takeRatingRequested())
    }

    @Test
    fun anExpiredSessionWithNoScreenOpen_isAskedAgainOnceOneIsOpen() {
        // Relogin needs the service's configuration loaded first.
        TestServer.waitUntil(20000) { manager.getConfigService("twitter") != null }
        // Finishes every app activity, so the first relogin call finds no screen to show on.
        FlipboardActivity.forEachActivityOfType(FlipboardActivity::class.java, object : ActivityVisitor<FlipboardActivity> {
            override fun visit(activity: FlipboardActivity) = activity.finish()
        })
        AlertHelper.reloginToService("twitter")
        val home = openHome()
        // The first call had no open screen; this second call, made with home open, shows the
        // prompt under the relogin tag.
        AlertHelper.reloginToService("twitter")
        ShadowLooper.idleMainLooper()
        assertTrue(home.supportFragmentManager.findFragmentByTag("relogin") != null)
    }
}
