/*
 * Holds a followed section's fields in private fields, each with a getter and setter. setTitle is
 * the one setter with a side effect: when the title really changes and the section has a remoteid,
 * it posts a SectionTitleChange on sectionTitleBus. subsections is the only field that starts
 * non-null.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

import flipboard.collect.ModelObject;

/**
 * A section in the user's table of contents (what the user follows), as stored in the user state
 * and synced with the server.
 */
public class TocSection extends ModelObject {
    /**
     * The id used as the key of each title-change post; while it is null, title changes are not
     * posted.
     */
    private String remoteid;
    private String service;
    private String feedType;
    private String title;
    private String description;
    private String imageUrl;
    private String userid;
    /**
     * The leading underscore carries into the accessor names, get_private and set_private.
     */
    private boolean _private;
    private boolean blockingAuthor;
    /** The topic a board was made from, or null; subsections are the board's topics. */
    private TopicInfo rootTopic;
    /**
     * Starts as an empty list, so getSubsections() returns null only after setSubsections(null).
     */
    private List<TopicInfo> subsections = new ArrayList<>();
    /** The server's version of a board, sent back with changes to it. */
    private int version;
    /** Set when the section is one of the user's boards. */
    private String boardId;
    /**
     * A primitive long, so 0 means it has never been set.
     */
    private long lastShownFollowDiscoveryTimeMillis;

    public TocSection() {
    }

    /**
     * Assigns the title straight to the field instead of calling setTitle, so building a section
     * never posts on sectionTitleBus.
     */
    public TocSection(String remoteid, String title, String service, String feedType, String imageUrl) {
        this.remoteid = remoteid;
        this.title = title;
        this.service = service;
        this.feedType = feedType;
        this.imageUrl = imageUrl;
    }

    public String getRemoteid() {
        return remoteid;
    }

    /**
     * Changing the remoteid posts nothing; later title changes are posted under the new id.
     */
    public void setRemoteid(String remoteid) {
        this.remoteid = remoteid;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getFeedType() {
        return feedType;
    }

    public void setFeedType(String feedType) {
        this.feedType = feedType;
    }

    public String getTitle() {
        return title;
    }

    /** A changed title is posted on sectionTitleBus. */
    public void setTitle(String title) {
        // Null to null and equal strings count as no change; null to "News" or "News" to null
        // counts as one. The comparison is case-sensitive, so "news" to "News" is a change.
        boolean changed = title == null ? this.title != null : !title.equals(this.title);
        this.title = title;
        // The post comes after the assignment, so a listener that reads this section back sees the
        // new title.
        if (changed && remoteid != null) {
            // A Kotlin top-level val is reached from Java through its file class, here
            // SectionTitleBusKt, and its generated getter.
            SectionTitleBusKt.getSectionTitleBus().post(new SectionTitleChange(remoteid, title));
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public boolean get_private() {
        return _private;
    }

    public void set_private(boolean isPrivate) {
        this._private = isPrivate;
    }

    public boolean isBlockingAuthor() {
        return blockingAuthor;
    }

    public void setBlockingAuthor(boolean blockingAuthor) {
        this.blockingAuthor = blockingAuthor;
    }

    public TopicInfo getRootTopic() {
        return rootTopic;
    }

    public void setRootTopic(TopicInfo rootTopic) {
        this.rootTopic = rootTopic;
    }

    /**
     * Returns the stored list itself, so changes to it change this section's subsections.
     */
    public List<TopicInfo> getSubsections() {
        return subsections;
    }

    /**
     * Stores the reference unchanged, including null.
     */
    public void setSubsections(List<TopicInfo> subsections) {
        this.subsections = subsections;
    }

    public String getBoardId() {
        return boardId;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public long getLastShownFollowDiscoveryTimeMillis() {
        return lastShownFollowDiscoveryTimeMillis;
    }

    public void setLastShownFollowDiscoveryTimeMillis(long lastShownFollowDiscoveryTimeMillis) {
        this.lastShownFollowDiscoveryTimeMillis = lastShownFollowDiscoveryTimeMillis;
    }
}
