/*
 * Writes launches, last crash time and detail views straight into the app's preferences and asks
 * the tracker after each change.
 */
package flipboard.util

import flipboard.app.CoreInitializer
import flipboard.service.FlipboardManager
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 31: who counts as a happy user (no crash for 7 days, 10 articles read, 3 launches in 7 days). */
@RunWith(RobolectricTestRunner::class)
class HappyUserTrackerTest {
    private val day = 86_400_000L

    @Test
    fun crashesReadingAndRecentLaunchesDecide() {
        TestServer.start()
        CoreInitializer.initialize(RuntimeEnvironment.getApplication())
        val prefs = FlipboardManager.sharedPrefs()
        val now = System.currentTimeMillis()
        // Replaces the stored launch set with timestamps the given number of days before now, as
        // strings.
        fun launches(vararg daysAgo: Int) = prefs.edit()
            .putStringSet("active_user_key_app_launches", daysAgo.map { (now - it * day).toString() }.toSet()).commit()
        fun state(crashDaysAgo: Int, detailViews: Int) = prefs.edit()
            .putLong("happy_user_key_last_crash", now - crashDaysAgo * day).putInt(HappyUserTracker.detailViewsKey, detailViews).commit()

        prefs.edit().remove("happy_user_key_last_crash").commit()
        launches(1, 2, 3)
        // no crash recorded yet: counted from now
        assertEquals(false, HappyUserTracker.isHappyUser())
        // 8 days since the crash and 10 views with 3 recent launches meet every threshold; 6 days
        // or 9 views each fail one.
        state(crashDaysAgo = 8, detailViews = 10)
        assertEquals(true, HappyUserTracker.isHappyUser())
        state(crashDaysAgo = 6, detailViews = 10)
        assertEquals(false, HappyUserTracker.isHappyUser())
        state(crashDaysAgo = 8, detailViews = 9)
        assertEquals(false, HappyUserTracker.isHappyUser())
        // launches older than the period are dropped when a launch is recorded
        state(crashDaysAgo = 8, detailViews = 10)
        // Launches 8 and 9 days ago fall outside the 7-day period, so recording a launch leaves
        // the 1-day one plus the new one: 2.
        launches(1, 8, 9)
        HappyUserTracker.recordAppLaunch()
        assertEquals(2, prefs.getStringSet("active_user_key_app_launches", null)!!.size)
        // Two recent launches are below the three needed.
        assertEquals(false, HappyUserTracker.isHappyUser())
        launches(1, 2, 3)
        // A crash recorded now restarts the crash-free count even with three recent launches.
        HappyUserTracker.recordCrash()
        assertEquals(false, HappyUserTracker.isHappyUser())
    }
}
