package flipboard.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Told when the user clears one of the app's notifications (or when it expires): the group's
 * kept stack is dropped, so the next message of that group starts a new one.
 */
public class ClearNotificationReceiver extends BroadcastReceiver {
    public static final String EXTRA_CLEAR_ID = "extra_clear_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra(EXTRA_CLEAR_ID, -1);
        if (id != -1) {
            NotificationHelper.dismissNotification(context, id);
        }
    }
}
