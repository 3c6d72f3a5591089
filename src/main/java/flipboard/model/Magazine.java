package flipboard.model;

import flipboard.collect.ModelObject;

/**
 * A magazine of the user's or one the user contributes to: the section it is (remoteid, feedType,
 * service), how it looks, its author, and the target that the magazine APIs take.
 */
public class Magazine extends ModelObject {
    public static final String VISIBILITY_PUBLIC = "public";

    public String remoteid;
    public String magazineTarget;
    public String title;
    public String description;
    public String service;
    public String feedType;
    public String imageURL;
    public Image image;
    /** "public" or "private". */
    public String magazineVisibility;
    public Author author;
    /** Set when the magazine is a board; its root topic when made from one. */
    public String boardId;
    public TopicInfo rootTopic;

    /** Who made the magazine. */
    public static class Author extends ModelObject {
        public String userid;
        public String authorDisplayName;
        public String authorUsername;
        public Image authorImage;
    }

    /** Visible to others: public, or no visibility given. */
    public boolean isMagazineVisible() {
        return magazineVisibility == null || VISIBILITY_PUBLIC.equals(magazineVisibility);
    }
}
