/*
 * Holds a feed item's server fields as public fields, and the fields from type down to
 * callToActionText each have a getter and setter that only read or write that field, with no
 * checks, copies or side effects. Reading a field or calling its accessor therefore gives the same
 * value. Fields typed FeedItem or List<FeedItem> let one item carry other items, so an item can
 * hold a tree of items. Fields without an initializer start at null, false or 0; only
 * canFetchCommentary, canSaveImage and noItemStatus start at other values. Because JSON keys match
 * field names, renaming a field changes the key it is filled from.
 */
package flipboard.model;

import java.util.List;
import java.util.Map;

import flipboard.collect.ModelObject;

/**
 * The item fields as the server sends them (Gson maps each JSON key to the field of the same
 * name). FeedItem adds the client-side state and logic on top.
 */
public class ItemFromServer extends ModelObject {

    /**
     * Plain strings with no enum or validation behind them, so any value the server sends is kept
     * as-is, and a missing key leaves null.
     */
    public String type;
    public String subtype;
    public String id;
    public String service;
    public String contentService;
    public String sectionID;
    public String userid;
    public String authorUsername;
    public String authorDisplayName;
    public Image authorImage;
    public String sourceURL;
    public String sourceDomain;
    public String sourceAMPURL;
    public String sourceMagazineURL;
    public String title;
    public String text;
    public String excerptText;
    public String description;
    public String subtitle;
    public String language;
    public String contentQuality;
    /**
     * A primitive long, so an item with no creation date reads 0, not null; code that shows or
     * sorts by it must treat 0 as a possible value.
     */
    public long dateCreated;
    public Image image;
    public Image inlineImage;
    public Image albumArtImage;
    public Image posterImage;
    /**
     * No list field has an initializer, so any of these may be null rather than empty when the
     * server leaves the key out; check for null before iterating.
     */
    public List<FeedItem> items;
    public List<FeedItem> inlineItems;
    public List<FeedItem> referredByItems;
    public List<FeedItem> crossPosts;
    public List<FeedItem> similarItems;
    /**
     * Single nested items, each of the FeedItem type, so an item can point to another item that
     * points further in turn.
     */
    public FeedItem original;
    public FeedItem originalFlip;
    public FeedItem refersTo;
    public List<FeedSectionLink> sectionLinks;
    public FeedSection section;
    public FeedItemReason reason;
    public FeedArticle article;
    public String partnerID;
    public String audioURL;
    public String h264URL;
    public String videoSiteURL;
    public String videoEmbedHTML;
    public String videoService;
    public String flipboardSocialId;
    public String flipboardSocialActivityId;
    /**
     * Primitive flags that start false, so an item that leaves out a can* key reads as not
     * allowing that action.
     */
    public boolean canLike;
    public boolean canUnlike;
    public boolean canShare;
    public boolean canShareLink;
    public boolean canReply;
    /**
     * Starts true, unlike canLike through canReply above, which start false.
     */
    public boolean canFetchCommentary = true;
    /**
     * Also starts true, so it reads true until something sets it false.
     */
    public boolean canSaveImage = true;
    /**
     * The name begins with "is", so its accessors are isRetweetText() and setRetweetText() instead
     * of the get* pattern the other flags use; the bean property they form is retweetText.
     */
    public boolean isRetweetText;
    public boolean hideTimelineDate;
    public boolean hideCaretIcon;
    public boolean preselected;
    public boolean grouped;
    /**
     * An int, not a boolean, so a caller must compare it with the values it expects instead of
     * using it as a flag; it is 0 when not set.
     */
    public int nsfw;
    public String rssText;
    public String rssBaseURL;
    public FeedItemCustomizer customizer;
    public GroupRenderHints groupRenderHints;
    public String groupType;
    public String groupId;
    public String sidebarType;
    public String backgroundColor;
    /**
     * Values are typed Object, so a reader must check each value's runtime type before casting it.
     */
    public Map<String, Object> additionalUsage;
    public String referrer;
    public String notificationType;
    public String actionURL;
    public String action;
    public boolean eOS;
    public boolean neverLoadMore;
    /**
     * Starts at -1, so an item whose status was never set can be told apart from one whose status
     * is 0.
     */
    public int noItemStatus = -1;
    public String noItemsText;
    public String nextPageKey;
    public Invite invite;
    public UserInfo user;
    public AdMetricValues metricValues;
    /**
     * Underscores are kept so the field name matches its JSON key; the accessors keep them as well
     * (getDfp_ad_sizes, getDfp_unit_id).
     */
    public List<ItemSize> dfp_ad_sizes;
    public String dfp_unit_id;
    public ItemSize size;
    public String script;
    public Vast vast;
    public String clickValue;
    public List<String> clickTrackingUrls;
    public String callToActionText;

    /** Server hash of the item's content; two copies of an item are equal only when it matches. */
    public long hashCode;
    /** Urls collected for minimal offline reading; computed on the client. */
    public transient List<String> urlsToPrepareForMinimalOffline;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getContentService() {
        return contentService;
    }

    public void setContentService(String contentService) {
        this.contentService = contentService;
    }

    public String getSectionID() {
        return sectionID;
    }

    public void setSectionID(String sectionID) {
        this.sectionID = sectionID;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getAuthorUsername() {
        return authorUsername;
    }

    public void setAuthorUsername(String authorUsername) {
        this.authorUsername = authorUsername;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public void setAuthorDisplayName(String authorDisplayName) {
        this.authorDisplayName = authorDisplayName;
    }

    public Image getAuthorImage() {
        return authorImage;
    }

    public void setAuthorImage(Image authorImage) {
        this.authorImage = authorImage;
    }

    public String getSourceURL() {
        return sourceURL;
    }

    public void setSourceURL(String sourceURL) {
        this.sourceURL = sourceURL;
    }

    public String getSourceDomain() {
        return sourceDomain;
    }

    public void setSourceDomain(String sourceDomain) {
        this.sourceDomain = sourceDomain;
    }

    public String getSourceAMPURL() {
        return sourceAMPURL;
    }

    public void setSourceAMPURL(String sourceAMPURL) {
        this.sourceAMPURL = sourceAMPURL;
    }

    public String getSourceMagazineURL() {
        return sourceMagazineURL;
    }

    public void setSourceMagazineURL(String sourceMagazineURL) {
        this.sourceMagazineURL = sourceMagazineURL;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getExcerptText() {
        return excerptText;
    }

    public void setExcerptText(String excerptText) {
        this.excerptText = excerptText;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getContentQuality() {
        return contentQuality;
    }

    public void setContentQuality(String contentQuality) {
        this.contentQuality = contentQuality;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public Image getInlineImage() {
        return inlineImage;
    }

    public void setInlineImage(Image inlineImage) {
        this.inlineImage = inlineImage;
    }

    public Image getAlbumArtImage() {
        return albumArtImage;
    }

    public void setAlbumArtImage(Image albumArtImage) {
        this.albumArtImage = albumArtImage;
    }

    public Image getPosterImage() {
        return posterImage;
    }

    public void setPosterImage(Image posterImage) {
        this.posterImage = posterImage;
    }

    /**
     * Returns the stored list itself, so adding to or removing from it changes this item's
     * contents.
     */
    public List<FeedItem> getItems() {
        return items;
    }

    /**
     * Stores the given reference unchanged; null is accepted and makes getItems() return null.
     */
    public void setItems(List<FeedItem> items) {
        this.items = items;
    }

    public List<FeedItem> getInlineItems() {
        return inlineItems;
    }

    public void setInlineItems(List<FeedItem> inlineItems) {
        this.inlineItems = inlineItems;
    }

    public List<FeedItem> getReferredByItems() {
        return referredByItems;
    }

    public void setReferredByItems(List<FeedItem> referredByItems) {
        this.referredByItems = referredByItems;
    }

    public List<FeedItem> getCrossPosts() {
        return crossPosts;
    }

    public void setCrossPosts(List<FeedItem> crossPosts) {
        this.crossPosts = crossPosts;
    }

    public List<FeedItem> getSimilarItems() {
        return similarItems;
    }

    public void setSimilarItems(List<FeedItem> similarItems) {
        this.similarItems = similarItems;
    }

    public FeedItem getOriginal() {
        return original;
    }

    public void setOriginal(FeedItem original) {
        this.original = original;
    }

    public FeedItem getOriginalFlip() {
        return originalFlip;
    }

    public void setOriginalFlip(FeedItem originalFlip) {
        this.originalFlip = originalFlip;
    }

    public FeedItem getRefersTo() {
        return refersTo;
    }

    public void setRefersTo(FeedItem refersTo) {
        this.refersTo = refersTo;
    }

    public List<FeedSectionLink> getSectionLinks() {
        return sectionLinks;
    }

    public void setSectionLinks(List<FeedSectionLink> sectionLinks) {
        this.sectionLinks = sectionLinks;
    }

    public FeedSection getSection() {
        return section;
    }

    public void setSection(FeedSection section) {
        this.section = section;
    }

    public FeedItemReason getReason() {
        return reason;
    }

    public void setReason(FeedItemReason reason) {
        this.reason = reason;
    }

    public FeedArticle getArticle() {
        return article;
    }

    public void setArticle(FeedArticle article) {
        this.article = article;
    }

    public String getPartnerID() {
        return partnerID;
    }

    public void setPartnerID(String partnerID) {
        this.partnerID = partnerID;
    }

    public String getAudioURL() {
        return audioURL;
    }

    public void setAudioURL(String audioURL) {
        this.audioURL = audioURL;
    }

    public String getH264URL() {
        return h264URL;
    }

    public void setH264URL(String h264URL) {
        this.h264URL = h264URL;
    }

    public String getVideoSiteURL() {
        return videoSiteURL;
    }

    public void setVideoSiteURL(String videoSiteURL) {
        this.videoSiteURL = videoSiteURL;
    }

    public String getVideoEmbedHTML() {
        return videoEmbedHTML;
    }

    public void setVideoEmbedHTML(String videoEmbedHTML) {
        this.videoEmbedHTML = videoEmbedHTML;
    }

    public String getVideoService() {
        return videoService;
    }

    public void setVideoService(String videoService) {
        this.videoService = videoService;
    }

    public String getFlipboardSocialId() {
        return flipboardSocialId;
    }

    public void setFlipboardSocialId(String flipboardSocialId) {
        this.flipboardSocialId = flipboardSocialId;
    }

    public String getFlipboardSocialActivityId() {
        return flipboardSocialActivityId;
    }

    public void setFlipboardSocialActivityId(String flipboardSocialActivityId) {
        this.flipboardSocialActivityId = flipboardSocialActivityId;
    }

    /**
     * Boolean getters here use the get prefix (getCanLike, getPreselected, getEOS); isRetweetText
     * is the only one that uses "is".
     */
    public boolean getCanLike() {
        return canLike;
    }

    public void setCanLike(boolean canLike) {
        this.canLike = canLike;
    }

    public boolean getCanUnlike() {
        return canUnlike;
    }

    public void setCanUnlike(boolean canUnlike) {
        this.canUnlike = canUnlike;
    }

    public boolean getCanShare() {
        return canShare;
    }

    public void setCanShare(boolean canShare) {
        this.canShare = canShare;
    }

    public boolean getCanShareLink() {
        return canShareLink;
    }

    public void setCanShareLink(boolean canShareLink) {
        this.canShareLink = canShareLink;
    }

    public boolean getCanReply() {
        return canReply;
    }

    public void setCanReply(boolean canReply) {
        this.canReply = canReply;
    }

    public boolean getCanFetchCommentary() {
        return canFetchCommentary;
    }

    public void setCanFetchCommentary(boolean canFetchCommentary) {
        this.canFetchCommentary = canFetchCommentary;
    }

    public boolean getCanSaveImage() {
        return canSaveImage;
    }

    public void setCanSaveImage(boolean canSaveImage) {
        this.canSaveImage = canSaveImage;
    }

    /**
     * The method has the same name as the field it returns; Java allows this because fields and
     * methods live in separate namespaces.
     */
    public boolean isRetweetText() {
        return isRetweetText;
    }

    public void setRetweetText(boolean isRetweetText) {
        this.isRetweetText = isRetweetText;
    }

    public boolean getHideTimelineDate() {
        return hideTimelineDate;
    }

    public void setHideTimelineDate(boolean hideTimelineDate) {
        this.hideTimelineDate = hideTimelineDate;
    }

    public boolean getHideCaretIcon() {
        return hideCaretIcon;
    }

    public void setHideCaretIcon(boolean hideCaretIcon) {
        this.hideCaretIcon = hideCaretIcon;
    }

    public boolean getPreselected() {
        return preselected;
    }

    public void setPreselected(boolean preselected) {
        this.preselected = preselected;
    }

    public boolean getGrouped() {
        return grouped;
    }

    public void setGrouped(boolean grouped) {
        this.grouped = grouped;
    }

    public int getNsfw() {
        return nsfw;
    }

    public void setNsfw(int nsfw) {
        this.nsfw = nsfw;
    }

    public String getRssText() {
        return rssText;
    }

    public void setRssText(String rssText) {
        this.rssText = rssText;
    }

    public String getRssBaseURL() {
        return rssBaseURL;
    }

    public void setRssBaseURL(String rssBaseURL) {
        this.rssBaseURL = rssBaseURL;
    }

    public FeedItemCustomizer getCustomizer() {
        return customizer;
    }

    public void setCustomizer(FeedItemCustomizer customizer) {
        this.customizer = customizer;
    }

    public GroupRenderHints getGroupRenderHints() {
        return groupRenderHints;
    }

    public void setGroupRenderHints(GroupRenderHints groupRenderHints) {
        this.groupRenderHints = groupRenderHints;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getSidebarType() {
        return sidebarType;
    }

    public void setSidebarType(String sidebarType) {
        this.sidebarType = sidebarType;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Map<String, Object> getAdditionalUsage() {
        return additionalUsage;
    }

    public void setAdditionalUsage(Map<String, Object> additionalUsage) {
        this.additionalUsage = additionalUsage;
    }

    public String getReferrer() {
        return referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }

    public String getActionURL() {
        return actionURL;
    }

    public void setActionURL(String actionURL) {
        this.actionURL = actionURL;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Returns the flag exactly as the server set it; a missing key leaves false.
     */
    public boolean getEOS() {
        return eOS;
    }

    public void setEOS(boolean eOS) {
        this.eOS = eOS;
    }

    public boolean getNeverLoadMore() {
        return neverLoadMore;
    }

    public void setNeverLoadMore(boolean neverLoadMore) {
        this.neverLoadMore = neverLoadMore;
    }

    /**
     * Returns -1 until setNoItemStatus or the JSON sets another value.
     */
    public int getNoItemStatus() {
        return noItemStatus;
    }

    public void setNoItemStatus(int noItemStatus) {
        this.noItemStatus = noItemStatus;
    }

    public String getNoItemsText() {
        return noItemsText;
    }

    public void setNoItemsText(String noItemsText) {
        this.noItemsText = noItemsText;
    }

    public String getNextPageKey() {
        return nextPageKey;
    }

    public void setNextPageKey(String nextPageKey) {
        this.nextPageKey = nextPageKey;
    }

    public Invite getInvite() {
        return invite;
    }

    public void setInvite(Invite invite) {
        this.invite = invite;
    }

    public UserInfo getUser() {
        return user;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }

    public AdMetricValues getMetricValues() {
        return metricValues;
    }

    public void setMetricValues(AdMetricValues metricValues) {
        this.metricValues = metricValues;
    }

    /**
     * Returns the stored list itself, or null when no sizes were sent.
     */
    public List<ItemSize> getDfp_ad_sizes() {
        return dfp_ad_sizes;
    }

    public void setDfp_ad_sizes(List<ItemSize> dfp_ad_sizes) {
        this.dfp_ad_sizes = dfp_ad_sizes;
    }

    public String getDfp_unit_id() {
        return dfp_unit_id;
    }

    public void setDfp_unit_id(String dfp_unit_id) {
        this.dfp_unit_id = dfp_unit_id;
    }

    public ItemSize getSize() {
        return size;
    }

    public void setSize(ItemSize size) {
        this.size = size;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public Vast getVast() {
        return vast;
    }

    public void setVast(Vast vast) {
        this.vast = vast;
    }

    public String getClickValue() {
        return clickValue;
    }

    public void setClickValue(String clickValue) {
        this.clickValue = clickValue;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it are seen by every other
     * reader of this item.
     */
    public List<String> getClickTrackingUrls() {
        return clickTrackingUrls;
    }

    public void setClickTrackingUrls(List<String> clickTrackingUrls) {
        this.clickTrackingUrls = clickTrackingUrls;
    }

    public String getCallToActionText() {
        return callToActionText;
    }

    /**
     * Stores the text as given, with no trimming or null check, like every other setter here.
     */
    public void setCallToActionText(String callToActionText) {
        this.callToActionText = callToActionText;
    }
}
