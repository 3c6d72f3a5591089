package flipboard.model;

import java.util.List;

import flipboard.collect.ModelObject;

/** Why an item or section is shown to the user (e.g. "Because you follow Tech"), with its links. */
public class FeedItemReason extends ModelObject {
    public String text;
    public List<FeedSectionLink> sectionLinks;

    public String getText() {
        return text;
    }

    public List<FeedSectionLink> getSectionLinks() {
        return sectionLinks;
    }
}
