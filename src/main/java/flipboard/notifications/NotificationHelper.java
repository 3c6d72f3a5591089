/*
 * Turns an incoming push message into a shown Android notification, and keeps a history for each
 * group in a file cache so that repeated messages can be merged. showNotification logs the receipt
 * and drops messages that are muted, incomplete or addressed to another user. It then maps the
 * message to a numeric group id, reads that group's earlier messages from the cache, builds the
 * right kind of notification and shows it. The updated list is written back under the group's key,
 * and dismissNotification removes that key so the group's next message starts a fresh list.
 * Magazine groups also share a cached list of magazine ids, and each id's position in it fixes
 * that magazine's group id.
 */
package flipboard.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import flipboard.abtest.ExperimentManager;
import flipboard.collect.JsonConverter;
import flipboard.collect.TypeToken;
import flipboard.core.R;
import flipboard.model.NotificationMessage;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.toolbox.cache.FileCache;
import flipboard.toolbox.cache.ObjectCache;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public final class NotificationHelper {

    /**
     * Created on first use by getCache. It is read directly near the end of showNotification,
     * which only happens after getCache has already run there.
     */
    private static ObjectCache notificationCache;

    /**
     * The same int serves as the cache group key and as the notification id; these match for
     * notifications that are built with their group id.
     */
    public static void dismissNotification(Context context, int id) {
        String key = notificationKey(id);
        getCache().remove(key);
        NotificationBase.dismiss(context, id);
    }

    /**
     * Key under which a group's stored message list lives; for example, group 101 gives
     * notification_101.
     */
    private static String notificationKey(int groupType) {
        return "notification_" + groupType;
    }

    /**
     * Built lazily over the app's cache directory with a JSON converter, so lists round-trip when
     * read back with the type tokens used below.
     */
    public static ObjectCache getCache() {
        if (notificationCache == null) {
            notificationCache = new FileCache(FlipboardManager.getInstance().appContext.getCacheDir(), new JsonConverter());
        }
        return notificationCache;
    }

    /* Display a push notification */
    @SuppressWarnings("unchecked")
    public static void showNotification(Context context, NotificationMessage message) {
        // The receipt event is sent before any filtering, so every incoming message is counted
        // even if it is dropped later.
        final String url = message.actionURL;
        final String usageEventType = message.usage_event_type;
        UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message)
                .set(UsageEvent.CommonEventData.method, "received")
                .set(UsageEvent.CommonEventData.url, url)
                .set(UsageEvent.CommonEventData.type, usageEventType)
                .submit();
        NotificationMessage.Group group = message.group;
        // The drop checks run in order and each one logs its reason. A known-type message needs an
        // actor, and addedPost needs a magazine, because grouping and titles read them.
        if (group.actor != null && group.actor.isMuted()) {
            logDroppedNotification("muted", message.actionURL, message.usage_event_type);
            return;
        }
        if (message.isOfKnownType() && group.actor == null) {
            logDroppedNotification("missing actor", message.actionURL, message.usage_event_type);
            return;
        }
        if ("addedPost".equals(group.type) && group.magazine == null) {
            logDroppedNotification("missing magazine", message.actionURL, message.usage_event_type);
            return;
        }

        final User user = FlipboardManager.getInstance().getUser();

        // Any casing of "true" lets the message skip the uid match.
        boolean ignoreUid = message.ignoreUid != null && message.ignoreUid.equalsIgnoreCase("true");

        // Display needs non-empty content text and either the uid override or a uid equal to the
        // signed-in user's id. Otherwise the else branch logs which of the two failed.
        if (!TextUtils.isEmpty(message.getContentText(context)) && (ignoreUid || (message.uid != null && message.uid.equals(user.getUserId())))) {
            // If notification has experiment info, add it to ExperimentManager's running experiment list.
            if (message.flab_experiment_id != null && message.flab_cell_id != null) {
                ExperimentManager.addRunningExperiment(message.flab_experiment_id, message.flab_cell_id);
            }

            // Usage data handed to the notification. timeReceived is stamped now, url and type are
            // added only when present, and later branches may add the item count or replace the
            // type.
            Bundle usageBundle = new Bundle();
            usageBundle.putLong("timeReceived", System.currentTimeMillis());
            if (message.actionURL != null) {
                usageBundle.putString(UsageEvent.CommonEventData.url.toString(), message.actionURL);
            }
            if (!TextUtils.isEmpty(message.usage_event_type)) {
                usageBundle.putString(UsageEvent.CommonEventData.type.toString(), message.usage_event_type);
            }

            // Group ids: 1 new followers, 2 shared with you, 6 generic, 101 and up one per magazine
            int groupId;
            if (message.isOfKnownType()) {
                switch (message.group.type) {
                    case "followedYou":
                        groupId = 1;
                        break;
                    case "sharedWithYou":
                        groupId = 2;
                        break;
                    case "addedPost":
                        // A magazine keeps its position in the cached magazine_id_list, and its
                        // group id is 101 plus that index. For example, with the list [a, b], id b
                        // gives 102, while a new id c is appended and gets 101 + 3 - 1 = 103,
                        // after which the list is saved.
                        String id = message.group.magazine.magazineId;
                        if (id != null) {
                            Type listType = new TypeToken<List<String>>() {}.getType();
                            List<String> magazines = (ArrayList<String>)
                                    getCache().get("magazine_id_list", listType);
                            if (magazines == null) {
                                magazines = new ArrayList<>();
                            }
                            // Zero means not found; magazine group ids start at 101, so the two
                            // cannot clash.
                            groupId = 0;
                            for (int i = 0; i < magazines.size(); i++) {
                                if (magazines.get(i).equals(id)) {
                                    // Return the existing groupId
                                    groupId = 101 + i;
                                    break;
                                }
                            }
                            if (groupId == 0) {
                                magazines.add(id);
                                // Return a new groupId
                                groupId = 101 + magazines.size() - 1;
                                getCache().put("magazine_id_list", magazines);
                            }
                        } else {
                            groupId = 6;
                        }
                        break;
                    // Other known types get 0, which buildTitle has no branch for, so their title
                    // stays null.
                    default:
                        groupId = 0;
                }
            } else {
                // Messages of unknown type all share the generic group 6.
                groupId = 6;
            }

            Type listType = new TypeToken<ArrayList<NotificationMessage>>() {
            }.getType();
            // Messages already shown in this group, or an empty list the first time or after
            // dismissNotification removed the key.
            List<NotificationMessage> groupedMessages = (List<NotificationMessage>)
                    getCache().get(notificationKey(groupId), listType);
            if (groupedMessages == null) {
                groupedMessages = new ArrayList<>();
            }

            NotificationBase notification = null;
            String channelId = "general_flipboard";
            // A message with an action URL stands alone. It takes a fresh id from the shared
            // counter instead of the group id and is not appended to the group list, so it never
            // merges with other messages.
            if (!TextUtils.isEmpty(message.actionURL)) {
                // Breaking news notification
                if (message.largeImage != null) {
                    notification = new LargeImageNotification(NotificationBase.nextId++, message.getContentTitle(context), message.getContentText(context), message.actionURL, message.largeImage, message.dateSent, usageBundle);
                } else {
                    notification = new SmallImageNotification(NotificationBase.nextId++, message.getContentTitle(context), message.getContentText(context), message.actionURL, message.smallImage, message.dateSent, usageBundle);
                }

                // A positive expireAt wraps the built notification; zero or a negative value
                // leaves it as it is.
                if (message.expireAt > 0) {
                    notification = new ExpiringNotification(notification, message.expireAt);
                }

                // Notification channels exist from Android O, so only there is the channel picked
                // by the remote config flag. Earlier versions keep general_flipboard.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Bundle bundle = new Bundle();
                    bundle.putString("item_name", message.title);
                    FlipboardManager.getInstance().getFirebaseAnalytics().logEvent("breaking_news_notification", bundle);
                    channelId = FirebaseRemoteConfig.getInstance().getBoolean("show_in_breaking_news_channel", "configns:firebase")
                            ? "breaking_news"
                            : "general_flipboard";
                }
            } else if (message.isOfKnownType()) {
                // The new message joins the list before the size check, so a size of 1 means it is
                // the first message in the group.
                groupedMessages.add(message);
                String imageUrl = null;
                if (groupedMessages.size() == 1) {
                    // Only one message: display the actor's image
                    imageUrl = message.group.actor.image;
                } else {
                    // Groups: send message type
                    usageBundle.putString(UsageEvent.CommonEventData.type.toString(), message.group.type);
                    logDisplayGroup(groupedMessages.size(), message.group.type);
                }

                // number_items counts every message merged so far, this one included.
                usageBundle.putInt(UsageEvent.CommonEventData.number_items.toString(), groupedMessages.size());
                String title = buildTitle(context, groupId, groupedMessages);
                String[] contentTexts = getContentTexts(context, groupedMessages);
                // The group id doubles as the notification id, so every message of a group is
                // shown under the same id. imageUrl stays null once the group holds more than one
                // message.
                notification = new GroupedNotification(groupId, message.actionURL, imageUrl, title, contentTexts, usageBundle);
            } else {
                // Messages of unknown type that have no URL always land in group 6, so they merge
                // with each other under one generic count.
                groupedMessages.add(message);
                usageBundle.putInt(UsageEvent.CommonEventData.number_items.toString(), groupedMessages.size());
                if (groupedMessages.size() == 1) {
                    // A lone message shows its own title, and buildTitle returns its content text
                    // because the list holds one message.
                    if (message.largeImage != null) {
                        notification = new LargeImageNotification(groupId,
                                message.getContentTitle(context),
                                buildTitle(context, groupId, groupedMessages),
                                message.actionURL,
                                message.largeImage,
                                message.dateSent, usageBundle);
                    } else {
                        notification = new SmallImageNotification(groupId,
                                message.getContentTitle(context),
                                buildTitle(context, groupId, groupedMessages),
                                message.actionURL,
                                message.smallImage,
                                message.dateSent, usageBundle);
                    }
                } else {
                    // From the second message on, the title becomes a count of new notifications
                    // and each stored message gives one line.
                    String[] contentTexts = getContentTexts(context, groupedMessages);
                    notification = new GroupedNotification(groupId,
                            message.actionURL,
                            buildTitle(context, groupId, groupedMessages),
                            contentTexts, usageBundle);
                    usageBundle.putString(UsageEvent.CommonEventData.type.toString(), message.group.type);
                    logDisplayGroup(groupedMessages.size(), message.group.type);
                }
            }

            // The clear broadcast carries this notification's id as extra_clear_id, and is keyed on
            // that id, so each notification keeps its own.
            Intent clearNotificationIntent = new Intent(context, ClearNotificationReceiver.class);
            clearNotificationIntent.putExtra(ClearNotificationReceiver.EXTRA_CLEAR_ID, notification.id);
            // FLAG_CANCEL_CURRENT replaces any earlier broadcast intent with the same id, so a
            // notification shown again for a group carries a current one.
            notification.pendingIntent = PendingIntent.getBroadcast(context, notification.id, clearNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // The list is stored after showing; for messages with a URL it is written back
            // unchanged.
            notification.show(context, channelId);
            // Cache message
            notificationCache.put(notificationKey(groupId), groupedMessages);
        } else {
            // Reports "no message" when the content text is empty, and "bad uid" otherwise.
            logDroppedNotification(TextUtils.isEmpty(message.getContentText(context)) ? "no message" : "bad uid", message.actionURL, message.usage_event_type);
            Log.main.warn("unable to display notification: (uid=%s): %s [%s]",
                    message.uid, message, message.actionURL);
        }
    }

    /**
     * Builds a group's heading from its message count, where type is the group id. For followers
     * or shares, two messages name both actors and more name the first actor plus the count of the
     * rest; five followers, for example, give the first name and 4. A single message reuses its
     * content text, and group ids without a branch return null.
     */
    private static String buildTitle(Context context, int type, List<NotificationMessage> messages) {
        String title = null;
        if (type == 1) {
            switch (messages.size()) {
                case 1:
                    title = messages.get(0).getContentText(context);
                    break;
                case 2:
                    title = context.getString(R.string.notification_title_followed_two, messages.get(0).group.actor.name, messages.get(1).group.actor.name);
                    break;
                default:
                    title = context.getString(R.string.notification_title_followed_multiple, messages.get(0).group.actor.name, String.valueOf(messages.size() - 1));
                    break;
            }
        } else if (type == 2) {
            switch (messages.size()) {
                case 1:
                    title = messages.get(0).getContentText(context);
                    break;
                case 2:
                    title = context.getString(R.string.notification_title_shared_two, messages.get(0).group.actor.name, messages.get(1).group.actor.name);
                    break;
                default:
                    title = context.getString(R.string.notification_title_shared_multiple, messages.get(0).group.actor.name, String.valueOf(messages.size() - 1));
                    break;
            }
        } else if (type == 6) {
            switch (messages.size()) {
                case 1:
                    title = messages.get(0).getContentText(context);
                    break;
                default:
                    title = context.getString(R.string.number_new_notifications, String.valueOf(messages.size()));
                    break;
            }
        } else if (type >= 101) {
            switch (messages.size()) {
                case 1:
                    title = messages.get(0).getContentText(context);
                    break;
                default:
                    // The count comes first, then the magazine text of the first stored message.
                    title = context.getString(R.string.notification_title_added_post_multiple, String.valueOf(messages.size()), messages.get(0).group.magazine.magazineText);
                    break;
            }
        }

        return title;
    }

    /**
     * One line for each stored message, in the order they were added.
     */
    private static String[] getContentTexts(Context context, List<NotificationMessage> messages) {
        String[] contentTexts = new String[messages.size()];
        for (int i = 0; i < messages.size(); i++) {
            contentTexts[i] = messages.get(i).getContentText(context);
        }
        return contentTexts;
    }

    /**
     * Same fields as the receipt event, plus the drop reason in item_type.
     */
    private static void logDroppedNotification(String itemType, String actionUrl, String usageEventType) {
        UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message)
                .set(UsageEvent.CommonEventData.method, "dropped")
                .set(UsageEvent.CommonEventData.url, actionUrl)
                .set(UsageEvent.CommonEventData.type, usageEventType)
                .set(UsageEvent.CommonEventData.item_type, itemType)
                .submit();
    }

    /**
     * Sent each time a second or later message is merged into a group.
     */
    private static void logDisplayGroup(int size, String type) {
        UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message)
                .set(UsageEvent.CommonEventData.method, "display_group")
                .set(UsageEvent.CommonEventData.number_items, size)
                .set(UsageEvent.CommonEventData.type, type)
                .submit();
    }
}
