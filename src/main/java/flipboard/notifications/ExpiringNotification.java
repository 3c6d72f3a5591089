/*
 * Wraps another notification under the same id and builds by delegating to it. Once the wrapped
 * notification builds a non-null result, an alarm is set that sends ClearNotificationReceiver this
 * id at expireAt. The alarm is set only when the wrapped build succeeds, so nothing is scheduled
 * for a notification that won't be posted.
 */
package flipboard.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import rx.Observable;

/**
 * Another notification that is taken down by itself at its expiry time (seconds since the epoch).
 */
public class ExpiringNotification extends NotificationBase {
    private final NotificationBase notification;
    private final long expireAt;

    public ExpiringNotification(NotificationBase notification, long expireAt) {
        // Reusing the wrapped id makes the alarm clear the very notification the wrapped one
        // posts.
        super(notification.id);
        this.notification = notification;
        this.expireAt = expireAt;
    }

    @Override
    public Observable<Notification> buildNotification(Context context, String channelId) {
        return notification.buildNotification(context, channelId).map(built -> {
            // Null means nothing is posted, so no alarm is set.
            if (built != null) {
                scheduleExpiry(context);
            }
            return built;
        });
    }

    /** An alarm sends the clear broadcast for this id at the expiry time. */
    private void scheduleExpiry(Context context) {
        // expireAt is in seconds, so 1,000 becomes 1,000,000 milliseconds.
        long expireAtMillis = expireAt * 1000L;
        // An expiry already past schedules nothing, and the notification stays until it is
        // cleared.
        if (expireAtMillis <= System.currentTimeMillis()) {
            return;
        }
        Intent intent = new Intent(context, ClearNotificationReceiver.class);
        intent.putExtra(ClearNotificationReceiver.EXTRA_CLEAR_ID, id);
        // The request code is the id, so a later build for the same id replaces this PendingIntent
        // and its alarm rather than adding another.
        PendingIntent expiry = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.RTC, expireAtMillis, expiry);
        }
    }
}
