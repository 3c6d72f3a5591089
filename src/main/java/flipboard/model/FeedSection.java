package flipboard.model;

import flipboard.collect.ModelObject;

/**
 * A section as the server describes it inside a feed: in a "meta" item (the section's updated
 * data) or in a "section" item (a link to another section).
 */
public class FeedSection extends ModelObject {
    public String remoteid;
    public String socialId;
    public String service;
    public String feedType;
    public String title;
    public String description;
    public String userid;
    public String imageURL;
    public Image tileImage;
    public Image brick;
    public Image mastheadLogoLight;
    public Image mastheadLogoDark;
    public boolean _private;
    public boolean isBlockingAuthor;
    public boolean enumerated;
    public boolean magazineContributorsCanInviteOthers;
    public boolean canAddToFlipboard;
    public boolean isMember;
    public String contentService;
    public String partnerId;
    public String ecommerceCheckoutURL;
    public String campaignTarget;
    public String magazineTarget;
    public String magazineVisibility;
    public String joinTarget;
    public String authorDisplayName;
    public String authorUsername;
    public String authorDescription;
    public String noContentDisplayStyle;
    public FeedItemReason reason;

    /** The url of the section's image: imageURL, else the largest url of its tile image. */
    public String getImage() {
        if (imageURL != null) {
            return imageURL;
        }
        return tileImage != null ? tileImage.getLargestAvailableUrl() : null;
    }

    public String getRemoteid() {
        return remoteid;
    }

    public String getFeedType() {
        return feedType;
    }

    public String getTitle() {
        return title;
    }
}
