/*
 * Drives the first-launch reminder receiver through its alarm. A helper clears the shown counter
 * and schedules the reminder. Each test then fires the pending alarm's operation and waits on
 * shared preferences, the shadow notification manager or the scheduled-alarm list. Signed out,
 * each firing raises the counter and posts the notification until the limit, after which a firing
 * only cancels the alarm. Signed in, the first firing cancels it without showing anything. The
 * last test reaches the schedule through the real first-run screen and sees signing in clear it.
 */
package flipboard.receivers

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import flipboard.app.CoreInitializer
import flipboard.gui.board.HomeApp
import flipboard.notifications.ReminderNotification
import flipboard.service.FlipboardManager
import flipboard.testing.TestServer
import flipboard.start.AppLaunch
import flipboard.start.NewProcessRunner
import flipboard.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The first-launch reminder: set when a signed-out first run is left, shown by its alarm while signed out and away, at most the set number of times; a tap on it is counted. */
@RunWith(NewProcessRunner::class)
class FirstLaunchReminderTest {
    /**
     * Preference counting the reminders already shown; schedule() removes it so each test starts
     * from zero.
     */
    private val countKey = "pref_times_first_launch_reminder_shown"

    private fun schedule(): FlipboardManager {
        val manager = FlipboardManager.instance
        manager.prefs.edit().remove(countKey).commit()
        FirstLaunchReminderReceiver.scheduleReminder(manager.appContext)
        // Runs work posted to the main looper, so the alarm set by scheduling is visible to the
        // shadow alarm manager before the tests read it.
        ShadowLooper.idleMainLooper()
        return manager
    }

    private fun alarms(manager: FlipboardManager) = shadowOf(manager.appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    private fun notifications() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Test
    fun signedOutInTheBackground_shownUpToTheMaximum() {
        TestServer.start()
        CoreInitializer.initialize(RuntimeEnvironment.getApplication())
        // Signed out, because the reminder is only shown to a signed-out user.
        FlipboardManager.instance.resetUserData()
        val manager = schedule()
        // This one operation is sent repeatedly below, standing in for each firing of the
        // repeating alarm.
        val alarm = alarms(manager).nextScheduledAlarm!!.operation!!
        for (shown in 1..2) {
            alarm.send()
            // Waiting on the counter after each send keeps the firings in order, so the count
            // reads 1 and then 2.
            TestServer.waitUntil { manager.prefs.getInt(countKey, 0) == shown }
        }
        TestServer.waitUntil { notifications().getNotification(ReminderNotification.ID) != null }
        // a tap opens the app and counts as a click on the reminder
        notifications().getNotification(ReminderNotification.ID).contentIntent.send()
        AppLaunch.start(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        // The click event reaches the usage log only after the launched activity handles it, hence
        // the longer wait.
        TestServer.waitUntil(20000) { TestServer.usageEvents().any { it.get("event_action")?.asString == "click_notification" } }
        // the third alarm only cancels the repeating alarm
        alarm.send()
        TestServer.waitUntil { alarms(manager).scheduledAlarms.isEmpty() }
        // The count stays at 2 after the third firing: past the cap, a firing neither shows nor
        // counts.
        assertEquals(2, manager.prefs.getInt(countKey, 0))
    }

    @Test
    fun signedIn_cancelsWithoutShowing() {
        val manager = HomeApp.start()
        schedule()
        alarms(manager).nextScheduledAlarm!!.operation!!.send()
        TestServer.waitUntil { alarms(manager).scheduledAlarms.isEmpty() }
        // A count of 0 and no notification show that the signed-in path cancels before counting or
        // posting.
        assertEquals(0, manager.prefs.getInt(countKey, 0))
        assertNull(notifications().getNotification(ReminderNotification.ID))
    }

    @Test
    fun aFirstRunLeftForTheBackground_setsTheReminder_signingInCancelsIt() {
        TestServer.start()
        AppLaunch.installProviders()
        // Taps continue on the first-run cover, which leaves a signed-out first run in progress.
        AppLaunch.tap(AppLaunch.follow(AppLaunch.launcherIntent()), R.id.first_launch_cover_continue)
        val manager = FlipboardManager.instance
        AppLaunch.pressHome()
        // Going home is what sets the reminder; the wait covers scheduling that may finish after
        // pressHome returns.
        TestServer.waitUntil { alarms(manager).nextScheduledAlarm != null }
        AppLaunch.signIn("alice@example.com", "stargazer42")
        TestServer.waitUntil { alarms(manager).scheduledAlarms.isEmpty() }
    }
}
