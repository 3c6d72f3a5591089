package flipboard.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import com.squareup.picasso.Picasso;

import flipboard.app.R;
import flipboard.service.FlipboardUrlHandler;
import flipboard.util.Log;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * One notification the app posts under its id: subclasses build it (possibly after loading
 * images), {@link #show} posts it, {@link #dismiss} takes it down.
 */
public abstract class NotificationBase {
    /** Ids for notifications that stand alone (breaking news); counted up per notification. */
    public static int nextId = 100000;

    public final int id;

    /** Sent when the user clears the notification; null for none. */
    public PendingIntent pendingIntent;

    protected NotificationBase(int id) {
        this.id = id;
    }

    /** The notification to post, or an observable of null to post nothing. */
    public abstract Observable<Notification> buildNotification(Context context, String channelId);

    /**
     * Builds the notification off the main thread and posts it on the channel (made first when
     * missing).
     */
    public void show(final Context context, String channelId) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        createChannel(appContext, channelId);
        buildNotification(appContext, channelId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(notification -> {
                    if (notification == null) {
                        return;
                    }
                    if (pendingIntent != null) {
                        notification.deleteIntent = pendingIntent;
                    }
                    NotificationManagerCompat.from(appContext).notify(id, notification);
                    NotificationTracker.getInstance().onShown(id);
                }, error -> Log.main.warn("could not show notification %d: %s", id, String.valueOf(error.getMessage())));
    }

    /** Takes the notification with this id down. */
    public static void dismiss(Context context, int id) {
        NotificationManagerCompat.from(context).cancel(id);
        NotificationTracker.getInstance().onDismissed(id);
    }

    /** Makes the channel on Android 8 and later: "breaking_news" or the general one. */
    static void createChannel(Context context, String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null || manager.getNotificationChannel(channelId) != null) {
            return;
        }
        int name = "breaking_news".equals(channelId) ? R.string.notification_channel_breaking_news : R.string.notification_channel_general;
        manager.createNotificationChannel(new NotificationChannel(channelId, context.getString(name), NotificationManager.IMPORTANCE_DEFAULT));
    }

    /** A builder with the app's icon, colour and the given texts. */
    static NotificationCompat.Builder baseBuilder(Context context, String channelId, CharSequence title, CharSequence text) {
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.flipboard_status_bar)
                .setColor(ContextCompat.getColor(context, R.color.brand_red))
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
    }

    /**
     * Opens the link through the app's link handler, which also reports the tap with the usage
     * data and dismisses the notification.
     */
    static PendingIntent contentIntent(Context context, int id, String actionUrl, Bundle usage) {
        Intent intent = new Intent(context, FlipboardUrlHandler.class);
        if (actionUrl != null) {
            intent.setData(Uri.parse(actionUrl));
        }
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extra_notification_usage", usage != null ? usage : new Bundle());
        intent.putExtra("extra_notification_id", id);
        return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The image at the URL, or null when there is none or it can't be loaded (blocking). */
    static Bitmap loadBitmap(Context context, String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        try {
            return Picasso.with(context).load(url).get();
        } catch (Exception e) {
            Log.main.warn("notification image failed: %s", String.valueOf(e.getMessage()));
            return null;
        }
    }
}
