package flipboard.model;

import android.content.Context;
import android.text.TextUtils;

import flipboard.collect.ModelObject;
import flipboard.res.R;

/**
 * A push message. Messages of a known group type (someone followed you, shared with you, added a
 * post to a magazine) are stacked per group; others are shown one by one.
 */
public class NotificationMessage extends ModelObject {
    public static final String TYPE_FOLLOWED_YOU = "followedYou";
    public static final String TYPE_SHARED_WITH_YOU = "sharedWithYou";
    public static final String TYPE_ADDED_POST = "addedPost";

    /** The user the message is for; "true" in ignoreUid shows it to anyone. */
    public String uid;
    public String ignoreUid;
    public String title;
    public String text;
    public String actionURL;
    public String largeImage;
    public String smallImage;
    /** Seconds since the epoch. expireAt is 0 for a message that does not expire. */
    public long dateSent;
    public long expireAt;
    public String usage_event_type;
    public String flab_experiment_id;
    public String flab_cell_id;
    public Group group;

    /** What the message is about: its type, who did it and, for a post, the magazine. */
    public static class Group extends ModelObject {
        public String type;
        public Actor actor;
        public GroupMagazine magazine;
    }

    public static class Actor extends ModelObject {
        public String userid;
        public String name;
        public String image;
        /** The receiving user has muted this actor. */
        public boolean muted;

        public boolean isMuted() {
            return muted;
        }
    }

    public static class GroupMagazine extends ModelObject {
        public String magazineId;
        public String magazineText;
    }

    public boolean isOfKnownType() {
        if (group == null || group.type == null) {
            return false;
        }
        switch (group.type) {
            case TYPE_FOLLOWED_YOU:
            case TYPE_SHARED_WITH_YOU:
            case TYPE_ADDED_POST:
                return true;
            default:
                return false;
        }
    }

    /** The message's title, else the app's name. */
    public String getContentTitle(Context context) {
        return !TextUtils.isEmpty(title) ? title : context.getString(R.string.app_name);
    }

    /** The message's text; for a known type without text, one made from its actor and magazine. */
    public String getContentText(Context context) {
        if (!TextUtils.isEmpty(text)) {
            return text;
        }
        if (!isOfKnownType() || group.actor == null || TextUtils.isEmpty(group.actor.name)) {
            return null;
        }
        switch (group.type) {
            case TYPE_FOLLOWED_YOU:
                return context.getString(R.string.notification_text_followed_you, group.actor.name);
            case TYPE_SHARED_WITH_YOU:
                return context.getString(R.string.notification_text_shared_with_you, group.actor.name);
            default:
                String magazine = group.magazine != null ? group.magazine.magazineText : null;
                return magazine != null
                        ? context.getString(R.string.notification_text_added_post, group.actor.name, magazine)
                        : null;
        }
    }
}
