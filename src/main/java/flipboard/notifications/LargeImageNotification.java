/*
 * Takes the builder and fields of SmallImageNotification and, when the image loads, shows it as a
 * big picture. The image is loaded blocking inside the callable, so the build must run off the
 * main thread.
 */
package flipboard.notifications;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import rx.Observable;

/**
 * A single message (breaking news) shown with its large image when expanded; without the image it
 * is a plain text notification.
 */
public class LargeImageNotification extends SmallImageNotification {

    public LargeImageNotification(int id, String title, String text, String actionUrl, String imageUrl, long dateSent, Bundle usage) {
        super(id, title, text, actionUrl, imageUrl, dateSent, usage);
    }

    @Override
    public Observable<Notification> buildNotification(Context context, String channelId) {
        return Observable.fromCallable(() -> {
            NotificationCompat.Builder builder = builder(context, channelId);
            Bitmap picture = loadBitmap(context, imageUrl);
            if (picture != null) {
                builder.setLargeIcon(picture)
                        .setStyle(new NotificationCompat.BigPictureStyle()
                                .bigPicture(picture)
                                .bigLargeIcon(null)
                                .setSummaryText(text));
            }
            return builder.build();
        });
    }
}
