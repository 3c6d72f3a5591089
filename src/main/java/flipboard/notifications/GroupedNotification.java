/*
 * Builds one group's stacked notification lazily, when subscribed. The title sits over the newest
 * line, and the number shows how many lines there are. With more than one line, an inbox list
 * shows them all, newest first. The actor image is loaded blocking inside the callable, so it must
 * run off the main thread, as NotificationBase.show arranges with the io scheduler.
 */
package flipboard.notifications;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import rx.Observable;

/**
 * The stack of one group's messages: a title for the group and one line per message, with the
 * actor's image when there is one.
 */
public class GroupedNotification extends NotificationBase {
    private final String actionUrl;
    private final String imageUrl;
    private final String title;
    private final String[] lines;
    private final Bundle usage;

    public GroupedNotification(int id, String actionUrl, String imageUrl, String title, String[] lines, Bundle usage) {
        super(id);
        this.actionUrl = actionUrl;
        this.imageUrl = imageUrl;
        this.title = title;
        this.lines = lines;
        this.usage = usage;
    }

    public GroupedNotification(int id, String actionUrl, String title, String[] lines, Bundle usage) {
        this(id, actionUrl, null, title, lines, usage);
    }

    @Override
    public Observable<Notification> buildNotification(Context context, String channelId) {
        return Observable.fromCallable(() -> {
            // The newest message is the last array element. An empty array gives null text and a
            // number of 0.
            String last = lines.length > 0 ? lines[lines.length - 1] : null;
            NotificationCompat.Builder builder = baseBuilder(context, channelId, title, last)
                    .setContentIntent(contentIntent(context, id, actionUrl, usage))
                    .setNumber(lines.length);
            // A single line already shows as the content text, so no inbox list is added.
            if (lines.length > 1) {
                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle().setBigContentTitle(title);
                // newest first
                for (int i = lines.length - 1; i >= 0; i--) {
                    style.addLine(lines[i]);
                }
                builder.setStyle(style);
            }
            // A null or empty imageUrl, or a failed load, gives null and leaves the default look.
            Bitmap icon = loadBitmap(context, imageUrl);
            if (icon != null) {
                builder.setLargeIcon(icon);
            }
            return builder.build();
        });
    }
}
