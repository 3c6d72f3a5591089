/*
 * Builds the system notification for one pushed message. Title and text form the collapsed
 * content, and the same text fills the expanded big-text view. A tap opens actionUrl through
 * contentIntent with the usage bundle. The sent time is shown when one is given. buildNotification
 * defers the whole build, including the image fetch, until subscription, so the fetch runs on the
 * subscriber's thread, and a thrown error reaches onError.
 */
package flipboard.notifications;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import rx.Observable;

/**
 * A single message: title and text, with its small image (if any) as the large icon.
 */
public class SmallImageNotification extends NotificationBase {
    protected final String title;
    protected final String text;
    protected final String actionUrl;
    protected final String imageUrl;
    /** Seconds since the epoch; 0 for none. */
    protected final long dateSent;
    protected final Bundle usage;

    public SmallImageNotification(int id, String title, String text, String actionUrl, String imageUrl, long dateSent, Bundle usage) {
        super(id);
        this.title = title;
        this.text = text;
        this.actionUrl = actionUrl;
        this.imageUrl = imageUrl;
        this.dateSent = dateSent;
        this.usage = usage;
    }

    protected NotificationCompat.Builder builder(Context context, String channelId) {
        NotificationCompat.Builder builder = baseBuilder(context, channelId, title, text)
                .setContentIntent(contentIntent(context, id, actionUrl, usage))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        if (dateSent > 0) {
            // setWhen takes milliseconds while dateSent holds seconds, so 1500000000 becomes
            // 1500000000000; a zero or negative value leaves the time unset.
            builder.setWhen(dateSent * 1000L).setShowWhen(true);
        }
        return builder;
    }

    @Override
    public Observable<Notification> buildNotification(Context context, String channelId) {
        return Observable.fromCallable(() -> {
            NotificationCompat.Builder builder = builder(context, channelId);
            Bitmap icon = loadBitmap(context, imageUrl);
            // A missing or failed image only drops the large icon; the notification is still
            // built.
            if (icon != null) {
                builder.setLargeIcon(icon);
            }
            return builder.build();
        });
    }
}
