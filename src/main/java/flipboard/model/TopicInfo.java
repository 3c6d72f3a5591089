package flipboard.model;

import flipboard.collect.ModelObject;

/**
 * A topic the user can follow or add to a board. Two topics are equal when they have the same
 * remote id, so the same topic from two responses is found in sets and maps.
 */
public class TopicInfo extends ModelObject {
    public static final String FEED_TYPE_TOPIC = "topic";

    public String remoteid;
    public String title;
    public String feedType;
    public String service;
    /** How a board made from the topic can be personalized; "none" when it can't. */
    public String customizationType;
    /** The server suggests having the topic selected. */
    public boolean preselect;
    /** An entry shown among topics that is no topic itself (it opens the topic search). */
    public boolean isQuasiTopic;
    /** Whether the topic is selected in the picker showing it. */
    public transient boolean isSelected;

    public boolean isTopic() {
        return FEED_TYPE_TOPIC.equals(feedType);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TopicInfo)) {
            return false;
        }
        String otherId = ((TopicInfo) o).remoteid;
        return remoteid != null && remoteid.equals(otherId);
    }

    @Override
    public int hashCode() {
        return remoteid != null ? remoteid.hashCode() : 0;
    }
}
