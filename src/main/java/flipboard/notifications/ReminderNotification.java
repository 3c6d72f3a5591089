/*
 * Builds the reminder at once from fixed strings, with no image to load, so it is wrapped in
 * Observable.just.
 */
package flipboard.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import flipboard.activities.LaunchActivity;
import flipboard.app.R;
import rx.Observable;

/**
 * Reminds a user who left during the first launch to finish setting up; a tap opens the app.
 */
public class ReminderNotification extends NotificationBase {
    /**
     * A fixed id means a new reminder replaces any earlier one instead of stacking, and
     * dismiss(context, ID) takes it down.
     */
    public static final int ID = 4;

    public ReminderNotification() {
        super(ID);
    }

    @Override
    public Observable<Notification> buildNotification(Context context, String channelId) {
        Intent intent = new Intent(context, LaunchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Marks the launch as coming from this reminder.
        intent.putExtra("launch_from", "reminder_notification");
        // With the request code ID and FLAG_UPDATE_CURRENT, a later reminder's intent replaces the
        // earlier one.
        PendingIntent open = PendingIntent.getActivity(context, ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = baseBuilder(context, channelId,
                context.getString(R.string.first_launch_reminder_title),
                context.getString(R.string.first_launch_reminder_text))
                .setContentIntent(open)
                .build();
        return Observable.just(notification);
    }
}
