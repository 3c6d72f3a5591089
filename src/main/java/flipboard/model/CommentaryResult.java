package flipboard.model;

import java.util.ArrayList;
import java.util.List;

import flipboard.collect.ModelObject;

/** The social activity (likes, shares, comments) of a batch of items, as the server returns it. */
public class CommentaryResult extends ModelObject {
    public boolean success;
    public List<Item> items;

    /** The activity of one item: its counts and the latest likes, shares and comments. */
    public static class Item extends ModelObject {
        public String id;
        public int likeCount;
        public int shareCount;
        public int commentCount;
        public List<Commentary> commentary = new ArrayList<>();
        /** The counts over all copies of the item (all magazines it was flipped into). */
        public Item global;
        /** Keys to fetch the next page of each kind of activity; null when there is no more. */
        public String likesPageKey;
        public String sharesPageKey;
        public String commentsPageKey;
        /** For a user's profile id: the user's counts (followers, likes, articles...). */
        public List<Metric> profileMetrics;

        /** One like, share or comment, by one user of a service. */
        public static class Commentary extends ModelObject {
            public static final String TYPE_FACEPILE = "facepile";

            public String id;
            public String type;
            public String service;
            public String userid;
            public String authorDisplayName;
            public String authorUsername;
            public Image authorImage;
            public String text;
            public long dateCreated;

            /** A facepile stands for a group of users (their faces), not one activity. */
            public boolean isFacepile() {
                return TYPE_FACEPILE.equals(type);
            }
        }

        /** True when there is any like, share or comment. */
        public boolean anyActivity() {
            return likeCount > 0 || shareCount > 0 || commentCount > 0 || (commentary != null && !commentary.isEmpty());
        }

        /** True when other has different counts or a different list of activity than this. */
        public boolean hasChanged(Item other) {
            if (other == null) {
                return false;
            }
            if (likeCount != other.likeCount || shareCount != other.shareCount || commentCount != other.commentCount) {
                return true;
            }
            int size = commentary != null ? commentary.size() : 0;
            int otherSize = other.commentary != null ? other.commentary.size() : 0;
            if (size != otherSize) {
                return true;
            }
            for (int i = 0; i < size; i++) {
                Commentary mine = commentary.get(i);
                Commentary theirs = other.commentary.get(i);
                if (!same(mine.id, theirs.id) || !same(mine.type, theirs.type) || !same(mine.userid, theirs.userid)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The newly fetched activity merged over this: counts come from activity; its commentary,
         * global counts and page keys replace these where it has them.
         */
        public Item withActivity(Item activity) {
            Item merged = new Item();
            merged.id = activity.id != null ? activity.id : id;
            merged.likeCount = activity.likeCount;
            merged.shareCount = activity.shareCount;
            merged.commentCount = activity.commentCount;
            List<Commentary> source = activity.commentary != null && !activity.commentary.isEmpty() ? activity.commentary : commentary;
            merged.commentary = source != null ? new ArrayList<>(source) : new ArrayList<Commentary>();
            merged.global = activity.global != null ? activity.global : global;
            merged.likesPageKey = activity.likesPageKey != null ? activity.likesPageKey : likesPageKey;
            merged.sharesPageKey = activity.sharesPageKey != null ? activity.sharesPageKey : sharesPageKey;
            merged.commentsPageKey = activity.commentsPageKey != null ? activity.commentsPageKey : commentsPageKey;
            merged.profileMetrics = activity.profileMetrics != null ? activity.profileMetrics : profileMetrics;
            return merged;
        }

        private static boolean same(String a, String b) {
            return a == null ? b == null : a.equals(b);
        }
    }
}
