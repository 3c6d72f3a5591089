/*
 * Drives a repeating reminder notification for users who have not signed in after first launch,
 * using an alarm and a counter in shared preferences. scheduleReminder sets the alarm from delays
 * in the config. Each firing reaches onReceive, which shows the reminder and counts it while the
 * maximum is not reached, the user is signed out and the app is in the background; when any of
 * these fails, it cancels the alarm. cancelReminder stops the alarm and removes a shown reminder.
 * Scheduling and firing run through runWithWakeLock.
 */
package flipboard.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import flipboard.model.ConfigSetting;
import flipboard.notifications.NotificationBase;
import flipboard.notifications.ReminderNotification;
import flipboard.service.ConfigManager;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AppState;
import flipboard.toolbox.usage.UsageEvent;

public class FirstLaunchReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        runWithWakeLock(context, new Runnable() {
            @Override
            public void run() {
                // Broadcasts without the action extra are ignored.
                String alarmAction = intent.getStringExtra("extra_alarm_action");
                if (alarmAction != null) {
                    ConfigSetting configSetting = ConfigManager.getConfig();
                    boolean isForeground = AppState.INSTANCE.isInForeground();
                    boolean loggedIn = FlipboardManager.getInstance().getUser().isLoggedIn();

                    if (alarmAction.equals("action_alarm_reminder")) {
                        int timesReminderShown = FlipboardManager.getInstance().getPrefs().getInt("pref_times_first_launch_reminder_shown", 0);
                        // All three checks must pass for the reminder to show. Otherwise the alarm
                        // is cancelled, so a single firing while the app is in the foreground also
                        // ends the repeats.
                        if (timesReminderShown < configSetting.FirstRunNotificationMaxTimes && !loggedIn && !isForeground) {
                            UsageEvent.create(UsageEvent.EventAction.trigger_notification, UsageEvent.EventCategory.firstlaunch)
                                    .set(UsageEvent.CommonEventData.type, "reminder").submit();
                            (new ReminderNotification()).show(context, "general_flipboard");
                            // The counter is raised only after showing, so it records reminders
                            // that were actually posted.
                            FlipboardManager.getInstance().getPrefs().edit().putInt("pref_times_first_launch_reminder_shown", timesReminderShown + 1).apply();
                        } else {
                            // Cancel current alarm
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(FlipboardManager.getInstance().appContext, 270101, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            AlarmManager alarmManager = (AlarmManager) FlipboardManager.getInstance().appContext.getSystemService(Context.ALARM_SERVICE);
                            // The pending intent is rebuilt from the received intent with the same
                            // request code, 270101, so it matches the one the alarm holds.
                            alarmManager.cancel(pendingIntent);
                        }
                    }
                }
            }
        });
    }

    public static void scheduleReminder(Context context) {
        runWithWakeLock(context, new Runnable() {
            @Override
            public void run() {
                ConfigSetting configSetting = ConfigManager.getConfig();
                // The config delays are converted from seconds; for example, 3600 becomes
                // 3,600,000 ms.
                long initialDelayMS = configSetting.FirstRunNotificationInitialDelay * 1000L;
                long repeatDelayMS = configSetting.FirstRunNotificationRepeatDelay * 1000L;

                Intent intent = new Intent(FlipboardManager.getInstance().appContext, FirstLaunchReminderReceiver.class);
                intent.putExtra("extra_alarm_action", "action_alarm_reminder");
                // Request code 270101 is the key shared with onReceive and cancelReminder. Setting
                // an alarm again with a matching pending intent replaces the earlier alarm.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(FlipboardManager.getInstance().appContext, 270101, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                AlarmManager alarmManager = (AlarmManager) FlipboardManager.getInstance().appContext.getSystemService(Context.ALARM_SERVICE);
                // A repeat delay of zero or less schedules a single alarm instead.
                // ELAPSED_REALTIME does not wake the device, so a firing may wait until the device
                // is awake.
                if (repeatDelayMS > 0) {
                    alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, initialDelayMS + SystemClock.elapsedRealtime(), repeatDelayMS, pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME, initialDelayMS + SystemClock.elapsedRealtime(), pendingIntent);
                }
                UsageEvent.create(UsageEvent.EventAction.schedule_notification, UsageEvent.EventCategory.firstlaunch)
                        .set(UsageEvent.CommonEventData.type, "reminder").submit();
            }
        });
    }

    public static void cancelReminder(Context context) {
        // No extra is set here. Extras are not compared when pending intents are matched, so this
        // intent still matches the scheduled alarm.
        Intent intent = new Intent(FlipboardManager.getInstance().appContext, FirstLaunchReminderReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(FlipboardManager.getInstance().appContext, 270101, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) FlipboardManager.getInstance().appContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        NotificationBase.dismiss(context, ReminderNotification.ID);
    }

    public static void onNotificationClick() {
        FlipboardManager.getInstance().dismissNotificationType("reminder_notification");
        // The dismissal happens at once; only the click event is posted.
        FlipboardManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                UsageEvent.create(UsageEvent.EventAction.click_notification, UsageEvent.EventCategory.firstlaunch)
                        .set(UsageEvent.CommonEventData.type, "reminder").submit();
            }
        });
    }

    /**
     * Acquires the partial wake lock before posting, so the device cannot sleep between this call
     * and the task. The finally block releases it even if the task throws.
     */
    private static void runWithWakeLock(Context context, final Runnable task) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FLIPBOARD");
        wakeLock.acquire();
        FlipboardManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    wakeLock.release();
                }
            }
        });
    }
}
