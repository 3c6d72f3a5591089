package flipboard.service;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import flipboard.collect.JsonParser;
import flipboard.event.EventBus;
import flipboard.gui.section.SectionNavigator;
import flipboard.io.SectionCache;
import flipboard.model.AdMetricValues;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigSection;
import flipboard.model.ContentDrawerListItemSection;
import flipboard.model.FeedItem;
import flipboard.model.FeedItemReason;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.Invite;
import flipboard.model.Magazine;
import flipboard.model.Metric;
import flipboard.model.TocSection;
import flipboard.model.TopicInfo;
import flipboard.toolbox.NotificationObserver;
import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * One feed the app shows: its description ({@link #getTocSection()}, as listed in the user's
 * table of contents), its metadata from the server ({@link #getMeta()}) and its feed items.
 * FeedUpdater fills it; it tells of fetches on {@link #getEventBus()} (the fetch steps),
 * {@link #getItemEventBus()} (items and fetch state for the screens) and to its observers
 * ({@link Message}).
 */
public class Section {
    public static final String SERVICE_FLIPBOARD = "flipboard";
    /** The top stories, first page of the home. */
    public static final String DEFAULT_SECTION_ID = "auth/flipboard/coverstories";
    /** The user's own profile feed. */
    public static final String USER_SECTION_ID = "auth/flipboard/user";
    public static final String LIKES_SECTION_ID = "auth/flipboard/likes";
    public static final String NOTIFICATIONS_SECTION_PREFIX = "auth/flipboard/notifications/";
    public static final String FEED_TYPE_TOPIC = "topic";
    public static final String FEED_TYPE_PACKAGE = "package";
    public static final String FEED_TYPE_HASHTAG = "hashtag";
    public static final String FEED_TYPE_BOARD = "board";
    public static final String FEED_TYPE_MAGAZINE = "magazine";
    public static final String FEED_TYPE_PROFILE = "profile";
    public static final String FEED_TYPE_COMMUNITY_GROUP = "community";
    public static final String FEED_TYPE_NOTIFICATIONS = "notifications";
    public static final String DEFAULT_FEED_TYPE = "feed";
    public static final String DEFAULT_TYPE = DEFAULT_FEED_TYPE;
    /** A section not updated for this long needs an update. */
    public static final long UPDATE_INTERVAL_MILLIS = 15 * 60 * 1000L;

    private final TocSection tocSection;
    private Meta meta = new Meta();
    /** The feed items, in order. */
    public final List<FeedItem> items = new CopyOnWriteArrayList<>();
    private final List<FeedItem> sidebarItems = new CopyOnWriteArrayList<>();
    private final List<FeedItem> adItems = new CopyOnWriteArrayList<>();
    private List<FeedItem> newItems = Collections.emptyList();
    private final EventBus<FetchEvent> eventBus = new EventBus<>();
    private final EventBus<SectionItemEvent> itemEventBus = new EventBus<>();
    private final Subject<Message, Message> sectionChangedSubject = new SerializedSubject<>(PublishSubject.<Message>create());
    private final Notifier<Section, Message> notifier = new Notifier<>(this);

    /** Set while a refresh or load-more of this section runs. */
    public final AtomicBoolean inProgress = new AtomicBoolean(false);
    /** The server said there is no more to load. */
    public boolean endOfFeed;
    public boolean loadMorePending;
    /** The last load-more fetch failed (cleared when a fetch succeeds). */
    public boolean loadMoreFailed;
    /** False keeps the section from being updated when it gets stale (it is opened as is). */
    public boolean needsUpdate = true;
    /** The server asked for a full refresh before any load-more. */
    public boolean refreshRequired;
    /** The service account of the section has to sign in again. */
    public boolean reloginRequired;
    /** Set when the items changed since they were last stored. */
    public boolean changed;
    /** One more observer of the section's messages, besides those added with addObserver. */
    @SuppressWarnings("rawtypes")
    public NotificationObserver listener;
    /** The running request, while one runs. */
    public Object currentRequest;
    public String noContentDisplayStyle;
    /** Extra path of a deep link into the section. */
    public String subPath;
    /** Set when the section was opened from an ad: its id, how, and the section the ad was in. */
    public String adId;
    public String adMethod;
    public String linkedSectionId;
    public AdMetricValues adMetricValues;
    /** Magazine contributors, when the server lists them. */
    public List<Magazine.Author> contributors;
    /** Sections to suggest following, shown inside the feed. */
    private List<FollowDiscoverySection> followDiscoverySections = Collections.emptyList();

    private boolean inToc;
    private boolean visible = true;
    private boolean personalizing;
    private boolean shouldPreselectTopics;
    private long lastUpdated;
    private long lastReadTime;
    private String lastReadItemId;
    private int unreadCount;
    private boolean itemsLoaded;

    public Section(TocSection tocSection) {
        this.tocSection = tocSection;
        meta.section = this;
    }

    public Section(String remoteId, String feedType, String title, String service, String imageUrl, boolean isPrivate) {
        this(new TocSection(remoteId, title, service, feedType, imageUrl));
        tocSection.set_private(isPrivate);
    }

    public Section(ContentDrawerListItemSection item) {
        this(item, item.title);
    }

    public Section(ContentDrawerListItemSection item, String title) {
        this(item.getRemoteIdString(), item.feedType, title, item.service, item.imageURL, false);
        tocSection.setDescription(item.description);
    }

    public Section(FeedSectionLink link) {
        this(link.getRemoteid(), link.getFeedType(), link.getTitle(), link.getService(), link.getImageURL(), false);
        tocSection.setDescription(link.getDescription());
    }

    public Section(Magazine magazine) {
        this(magazine.remoteid, magazine.feedType != null ? magazine.feedType : FEED_TYPE_MAGAZINE, magazine.title, magazine.service,
                magazine.imageURL, !magazine.isMagazineVisible());
        tocSection.setDescription(magazine.description);
        meta.magazineTarget = magazine.magazineTarget;
        meta.magazineVisibility = magazine.magazineVisibility;
        if (magazine.author != null) {
            meta.authorDisplayName = magazine.author.authorDisplayName;
            meta.authorUsername = magazine.author.authorUsername;
        }
    }

    public Section(TopicInfo topic) {
        this(topic.remoteid, topic.feedType != null ? topic.feedType : FEED_TYPE_TOPIC, topic.title, topic.service, null, false);
    }

    /** The profile feed of the user's account. */
    public Section(Account account) {
        this(USER_SECTION_ID, FEED_TYPE_PROFILE, account.getName(), account.getServiceName(), account.getImage(), false);
        tocSection.setUserid(account.getUserId());
    }

    // ---- description ----

    public TocSection getTocSection() {
        return tocSection;
    }

    /** The same as {@link #getTocSection()}. */
    public TocSection getFeedSection() {
        return tocSection;
    }

    public Meta getMeta() {
        return meta;
    }

    /** The same as {@link #getMeta()}. */
    public Meta getMetadata() {
        return meta;
    }

    /** The same as {@link #getMeta()}. */
    public Meta getSectionInfo() {
        return meta;
    }

    public String getRemoteId() {
        return tocSection.getRemoteid();
    }

    public String getTitle() {
        return tocSection.getTitle();
    }

    public String getService() {
        return tocSection.getService();
    }

    public String getFeedType() {
        return tocSection.getFeedType();
    }

    public String getBoardId() {
        return tocSection.getBoardId();
    }

    public int getVersion() {
        return tocSection.getVersion();
    }

    /** The remote id of the topic the section (a board or subtopic) belongs to, if any. */
    public String getRootTopicId() {
        Object root = tocSection.getRootTopic();
        if (root instanceof TopicInfo) {
            return ((TopicInfo) root).remoteid;
        }
        return root instanceof String ? (String) root : null;
    }

    /** The key the favorites (home carousel) know the section by. */
    public String getFavoriteKey() {
        return getRemoteId();
    }

    public Image getTileImage() {
        FeedItem cover = getCoverItem();
        return cover != null ? cover.getAvailableImage() : null;
    }

    public boolean hasId(String remoteId) {
        return remoteId != null && remoteId.equals(getRemoteId());
    }

    /** The same feed (same remote id). */
    public boolean isSame(Section other) {
        return other != null && hasId(other.getRemoteId());
    }

    /** The link points at this section. */
    public boolean isLinkOfSection(FeedSectionLink link) {
        return link != null && hasId(link.getRemoteid());
    }

    public boolean isOwnUser(String userid) {
        String uid = FlipboardManager.getInstance().getUser().uid;
        return userid != null && userid.equals(uid);
    }

    private boolean feedTypeIs(String type) {
        return type.equals(getFeedType());
    }

    public boolean isCoverStories() {
        return DEFAULT_SECTION_ID.equals(getRemoteId());
    }

    public boolean isTopic() {
        return feedTypeIs(FEED_TYPE_TOPIC);
    }

    /** A topic under another (its root topic is a different one). */
    public boolean isSubTopic() {
        String root = getRootTopicId();
        return isTopic() && root != null && !hasId(root);
    }

    public boolean isMagazine() {
        return feedTypeIs(FEED_TYPE_MAGAZINE) || meta.magazineTarget != null;
    }

    public boolean isBoard() {
        return feedTypeIs(FEED_TYPE_BOARD) || getBoardId() != null;
    }

    public boolean isProfile() {
        return feedTypeIs(FEED_TYPE_PROFILE) || USER_SECTION_ID.equals(getRemoteId());
    }

    public boolean isHashtag() {
        return feedTypeIs(FEED_TYPE_HASHTAG);
    }

    public boolean isCommunityGroup() {
        return feedTypeIs(FEED_TYPE_COMMUNITY_GROUP) || meta.joinTarget != null;
    }

    /** The app's own sections (top stories, likes, notifications, profile): never edited or hidden. */
    public boolean isSystemSection() {
        String id = getRemoteId();
        return isCoverStories() || LIKES_SECTION_ID.equals(id) || USER_SECTION_ID.equals(id)
                || (id != null && id.startsWith(NOTIFICATIONS_SECTION_PREFIX));
    }

    /** Made on the client: never updated from the server. */
    public boolean isSynthetic() {
        String id = getRemoteId();
        return id == null || id.startsWith("synthetic/");
    }

    /** The user can edit it: a board, or a magazine of the user's own. */
    public boolean isEditable() {
        if (isBoard()) {
            return true;
        }
        return isMagazine() && meta.authorUsername != null
                && meta.authorUsername.equals(FlipboardManager.getInstance().getUser().getUsername(SERVICE_FLIPBOARD));
    }

    /** Only a cover, no pages of items (a profile without items). */
    public boolean isCoverOnly() {
        return isProfile() && items.isEmpty() && endOfFeed;
    }

    /** Top stories open with a large hero item. */
    public boolean isHeroSection() {
        return isCoverStories();
    }

    /** Pages are built only as far as the reader gets (the long feeds). */
    public boolean isPaginatedLazily() {
        return isCoverStories() || isTopic();
    }

    public boolean hasLikes() {
        return LIKES_SECTION_ID.equals(getRemoteId()) || isProfile();
    }

    /** Packages show in the package layout (a vertical list). */
    public boolean shouldUsePackageLayout() {
        return feedTypeIs(FEED_TYPE_PACKAGE);
    }

    public boolean shouldShowProfileCover() {
        return isProfile();
    }

    /** Show the actions row (share, flip) at the end of a package feed. */
    public boolean getShowActions() {
        return shouldUsePackageLayout() && endOfFeed;
    }

    /** Followed: in the user's table of contents. */
    public boolean isInToc() {
        return inToc;
    }

    public void setInToc(boolean inToc) {
        this.inToc = inToc;
    }

    public boolean isFollowing() {
        return inToc;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isPersonalizing() {
        return personalizing;
    }

    public void setPersonalizing(boolean personalizing) {
        this.personalizing = personalizing;
    }

    public boolean getShouldPreselectTopics() {
        return shouldPreselectTopics;
    }

    public void setShouldPreselectTopics(boolean shouldPreselectTopics) {
        this.shouldPreselectTopics = shouldPreselectTopics;
    }

    public List<FollowDiscoverySection> getFollowDiscoverySections() {
        return followDiscoverySections;
    }

    public void setFollowDiscoverySections(List<FollowDiscoverySection> sections) {
        this.followDiscoverySections = sections != null ? sections : Collections.<FollowDiscoverySection>emptyList();
    }

    /** Related sections the server suggested in the feed's sidebar. */
    public List<FeedSectionLink> getRelatedSections() {
        List<FeedSectionLink> related = new ArrayList<>();
        for (FeedItem sidebar : sidebarItems) {
            List<FeedSectionLink> links = sidebar.getSectionLinks();
            if (links != null) {
                related.addAll(links);
            }
        }
        return related;
    }

    /** The section's metric of the type (its followers...), from the server; null when it has none. */
    public Observable<Metric> getMetric(final String type) {
        return FlipboardManager.getInstance().getFlapClient().getApi().getCommentary(Collections.singletonList(getRemoteId()))
                .map(result -> {
                    if (result != null && result.items != null) {
                        for (CommentaryResult.Item item : result.items) {
                            if (item.profileMetrics != null) {
                                for (Metric metric : item.profileMetrics) {
                                    if (type.equals(metric.getType())) {
                                        return metric;
                                    }
                                }
                            }
                        }
                    }
                    return null;
                });
    }

    // ---- items ----

    public List<FeedItem> getItems() {
        return items;
    }

    public List<FeedItem> getSidebarItems() {
        return sidebarItems;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /** The first item: the section's cover. */
    public FeedItem getItem() {
        return items.isEmpty() ? null : items.get(0);
    }

    /** The item the section's tile shows: the first one with an image, else the first one. */
    public FeedItem getCoverItem() {
        for (FeedItem item : items) {
            if (item.getAvailableImage() != null) {
                return item;
            }
        }
        return getItem();
    }

    /** The newest item. */
    public FeedItem getLatestFeedItem() {
        return getItem();
    }

    public FeedItem findItemById(String id) {
        if (id == null) {
            return null;
        }
        for (FeedItem item : items) {
            if (id.equals(item.getId())) {
                return item;
            }
        }
        return null;
    }

    /** The same as {@link #findItemById(String)}. */
    public FeedItem getItem(String id) {
        return findItemById(id);
    }

    public boolean containsItem(FeedItem item) {
        return item != null && (items.contains(item) || findItemById(item.getId()) != null);
    }

    /** Items of the last refresh that the section did not have before it. */
    public List<FeedItem> getNewItems() {
        return newItems;
    }

    /** The fetched items replace the section's items and their stored copy. */
    public void replaceItems(List<FeedItem> newList) {
        Set<String> before = new HashSet<>();
        for (FeedItem item : items) {
            if (item.getId() != null) {
                before.add(item.getId());
            }
        }
        List<FeedItem> added = new ArrayList<>();
        for (FeedItem item : newList) {
            if (item.getId() == null || !before.contains(item.getId())) {
                added.add(item);
            }
            FeedItemCache.INSTANCE.cacheItem(item);
        }
        newItems = added;
        items.clear();
        items.addAll(newList);
        itemsLoaded = true;
        changed = true;
        SectionCache.put(this);
    }

    /** Appends an item; null marks the end of the feed. */
    public void addItem(FeedItem item) {
        if (item == null) {
            endOfFeed = true;
            return;
        }
        items.add(item);
        FeedItemCache.INSTANCE.cacheItem(item);
        changed = true;
    }

    public void addItems(List<FeedItem> list) {
        for (FeedItem item : list) {
            addItem(item);
        }
    }

    public void addSidebarItem(FeedItem item) {
        sidebarItems.add(item);
    }

    /** The ad items placed in the section's pages. */
    public void registerAdItems(List<FeedItem> ads) {
        adItems.addAll(ads);
    }

    public List<FeedItem> getAdItems() {
        return adItems;
    }

    /** Drops the items (the server asked for a relogin or reset). */
    public void reset() {
        items.clear();
        sidebarItems.clear();
        newItems = Collections.emptyList();
        endOfFeed = false;
        lastUpdated = 0;
    }

    /** The stored copy of the items, as bytes (empty when there is none). */
    public Observable<byte[]> loadCachedItems() {
        return Observable.fromCallable(() -> FlipboardManager.getInstance().getUser().loadSectionItems(this))
                .filter(bytes -> bytes != null && bytes.length > 0);
    }

    /** The items of a stored copy. */
    public List<FeedItem> parseCachedItems(byte[] bytes) {
        FeedItem[] parsed = JsonParser.fromJson(bytes, FeedItem[].class);
        List<FeedItem> list = new ArrayList<>();
        if (parsed != null) {
            for (FeedItem item : parsed) {
                if (item != null) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    /** Reads the stored copy of the items when the section has none yet. */
    public void ensureItemsLoaded() {
        if (itemsLoaded || !items.isEmpty()) {
            return;
        }
        itemsLoaded = true;
        byte[] bytes = FlipboardManager.getInstance().getUser().loadSectionItems(this);
        if (bytes != null && bytes.length > 0) {
            List<FeedItem> cached = parseCachedItems(bytes);
            items.addAll(cached);
            itemEventBus.post(new SectionEvent.Cached(true));
        }
    }

    /** The items, read from the stored copy first when the section has none yet. */
    public Observable<List<FeedItem>> getItemsAsync() {
        return Observable.fromCallable(() -> {
            ensureItemsLoaded();
            return (List<FeedItem>) new ArrayList<>(items);
        });
    }

    /** The items as stored (JSON). */
    public byte[] serializeItems() {
        return JsonParser.toJson(new ArrayList<>(items)).getBytes(StandardCharsets.UTF_8);
    }

    // ---- fetch state ----

    public void setInProgress(boolean running) {
        inProgress.set(running);
    }

    public boolean isFetching() {
        return inProgress.get();
    }

    /** More can be loaded: not at the end, and no refresh is required first. */
    public boolean canLoadMore() {
        return !endOfFeed && !refreshRequired;
    }

    /** The same as {@link #canLoadMore()}. */
    public boolean canFetchMore() {
        return canLoadMore();
    }

    public long getLastUpdateTime() {
        return lastUpdated;
    }

    public void setLastUpdated(long time) {
        lastUpdated = time;
    }

    public void markUpdated(long time) {
        lastUpdated = time;
    }

    /**
     * Never fetched yet, or not updated within the update interval (later updates may be switched
     * off with {@link #needsUpdate}; the first fetch may not).
     */
    public boolean needsUpdate() {
        if (lastUpdated == 0 && items.isEmpty()) {
            return true;
        }
        return needsUpdate && System.currentTimeMillis() - lastUpdated > UPDATE_INTERVAL_MILLIS;
    }

    /** A refresh the user asked for has ended: the new items count as seen from now. */
    public void onRefreshFinished() {
        lastReadTime = System.currentTimeMillis();
        FeedItem first = getItem();
        lastReadItemId = first != null ? first.getId() : lastReadItemId;
    }

    public long getLastReadTime() {
        return lastReadTime;
    }

    public String getLastReadItemId() {
        return lastReadItemId;
    }

    public void setLastReadItemId(String id) {
        lastReadItemId = id;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    // ---- events ----

    /** The steps of each fetch (FeedUpdater posts them); they are passed on as item events. */
    public EventBus<FetchEvent> getEventBus() {
        return eventBus;
    }

    /** Items and fetch state, for the screens that show the section. */
    public EventBus<SectionItemEvent> getItemEventBus() {
        return itemEventBus;
    }

    /** Changes of the section (an invitation received). */
    public Subject<Message, Message> getSectionChangedSubject() {
        return sectionChangedSubject;
    }

    {
        eventBus.events().subscribe(this::onFetchEvent);
    }

    private void onFetchEvent(FetchEvent event) {
        boolean loadMore = event.isLoadMore;
        if (event instanceof FetchEvent.Triggered) {
            if (loadMore) {
                itemEventBus.post(new SectionItemEvent.FetchingMore());
            }
            itemEventBus.post(new SectionEvent.Loading(loadMore));
        } else if (event instanceof FetchEvent.Started) {
            itemEventBus.post(new SectionItemEvent.FetchStarted(loadMore));
            if (!loadMore) {
                itemEventBus.post(new SectionEvent.Cached(false));
            }
        } else if (event instanceof FetchEvent.ItemReceived) {
            itemEventBus.post(new SectionItemEvent.NewItem(loadMore, ((FetchEvent.ItemReceived) event).item));
        } else if (event instanceof FetchEvent.Ended) {
            loadMoreFailed = false;
            itemEventBus.post(new SectionItemEvent.FetchEnded(loadMore));
            itemEventBus.post(new SectionEvent.Updated(loadMore));
        } else if (event instanceof FetchEvent.Failed) {
            if (loadMore) {
                loadMoreFailed = true;
            }
            itemEventBus.post(new SectionItemEvent.FetchEnded(loadMore));
            itemEventBus.post(new SectionEvent.Failed(loadMore, ((FetchEvent.Failed) event).error));
            itemEventBus.post(new SectionEvent.Idle(loadMore));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void addObserver(NotificationObserver observer) {
        notifier.addObserver(observer);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void removeObserver(NotificationObserver observer) {
        notifier.removeObserver(observer);
    }

    @SuppressWarnings("unchecked")
    public void notifyListeners(Message message, Object arg) {
        notifier.post(message, arg);
        NotificationObserver single = listener;
        if (single != null) {
            single.onNotification(this, message, arg);
        }
        if (message == Message.END_UPDATE || message == Message.EXCEPTION) {
            if (!isFetching()) {
                itemEventBus.post(new SectionEvent.Idle(false));
            }
        }
    }

    // ---- navigation and storage ----

    /** Opens the section's screen. */
    public void launchSection(Context context, String navFrom) {
        SectionNavigator.forSection(this).launchSection(context, navFrom, -1, null);
    }

    /** Saves the section's description and metadata (not its items). */
    public static void save(Section section) {
        FlipboardManager.getInstance().getUser().saveSection(section);
    }

    /** The user flagged the item. */
    public static boolean isFlagged(FeedItem item) {
        return FlipboardManager.getInstance().getUser().isItemFlagged(item);
    }

    /** Restores the stored metadata. */
    void restoreMeta(byte[] bytes) {
        Meta stored = JsonParser.fromJson(bytes, Meta.class);
        if (stored != null) {
            stored.section = this;
            meta = stored;
        }
    }

    @Override
    public String toString() {
        return "Section[" + getRemoteId() + ": " + getTitle() + "]";
    }

    // ---- types ----

    /** The metadata of a section that the server sends with its feed (its "meta" item). */
    public static class Meta {
        transient Section section;

        public Image mastheadLogoLight;
        public Image mastheadLogoDark;
        public Image topicImage;
        public boolean magazineContributorsCanInviteOthers;
        public String contentService;
        public String partnerId;
        public String ecommerceCheckoutURL;
        public String campaignTarget;
        public String authorDisplayName;
        public String authorUsername;
        public String authorDescription;
        public String magazineTarget;
        public String magazineVisibility = "public";
        public boolean canAddToFlipboard;
        public String joinTarget;
        public FeedItemReason reason;
        /** A feed the server assembles for the user (not followed, only hidden). */
        public boolean dynamicFeed;
        public String briefingSectionImageUrl;
        public FeedSectionLink profileSectionLink;
        private boolean numbered;
        private boolean member;
        private String noItemsText;

        public String getRemoteid() {
            return section != null ? section.getRemoteId() : null;
        }

        public String getFeedType() {
            return section != null ? section.getFeedType() : null;
        }

        public String getRootTopic() {
            return section != null ? section.getRootTopicId() : null;
        }

        public long getLastShownFollowDiscoveryTimeMillis() {
            return section != null ? section.getTocSection().getLastShownFollowDiscoveryTimeMillis() : 0;
        }

        public FeedSectionLink getProfileSectionLink() {
            return profileSectionLink;
        }

        public String getAuthorUsername() {
            return authorUsername;
        }

        /** Items are numbered (a list such as "top 10"). */
        public boolean isNumbered() {
            return numbered;
        }

        public boolean getNumbered() {
            return numbered;
        }

        public void setNumbered(boolean numbered) {
            this.numbered = numbered;
        }

        /** The user is a member (of a community group). */
        public boolean isMember() {
            return member;
        }

        public void setMember(boolean member) {
            this.member = member;
        }

        /** What an empty section says. */
        public String getNoItemsText() {
            return noItemsText;
        }

        public void setNoItemsText(String noItemsText) {
            this.noItemsText = noItemsText;
        }
    }

    /** Told to observers: the end of an update, a failure, a relogin request, an invitation. */
    public static class Message {
        public static final Message END_UPDATE = new Message("END_UPDATE");
        public static final Message EXCEPTION = new Message("EXCEPTION");
        public static final Message RELOGIN = new Message("RELOGIN");
        public static final Message ACCEPT_INVITE = new Message("ACCEPT_INVITE");

        private final String name;

        protected Message(String name) {
            this.name = name;
        }

        public String name() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }

        /** An invitation to contribute to the magazine arrived with the feed. */
        public static class InviteReceived extends Message {
            public final Invite invite;

            public InviteReceived(Invite invite) {
                super("INVITE_RECEIVED");
                this.invite = invite;
            }
        }
    }

    /** A step of one fetch; isLoadMore tells a load-more from a refresh. */
    public abstract static class FetchEvent {
        public final boolean isLoadMore;

        FetchEvent(boolean isLoadMore) {
            this.isLoadMore = isLoadMore;
        }

        /** The request was made. */
        public static class Triggered extends FetchEvent {
            public Triggered(boolean isLoadMore) {
                super(isLoadMore);
            }
        }

        /** The first item arrived. */
        public static class Started extends FetchEvent {
            public Started(boolean isLoadMore) {
                super(isLoadMore);
            }
        }

        public static class ItemReceived extends FetchEvent {
            public final FeedItem item;

            public ItemReceived(boolean isLoadMore, FeedItem item) {
                super(isLoadMore);
                this.item = item;
            }
        }

        /** The feed was read to its end. */
        public static class Ended extends FetchEvent {
            public Ended(boolean isLoadMore) {
                super(isLoadMore);
            }
        }

        public static class Failed extends FetchEvent {
            public final Throwable error;

            public Failed(boolean isLoadMore, Throwable error) {
                super(isLoadMore);
                this.error = error;
            }
        }
    }

    /**
     * The section's state as screens follow it: Loading (a fetch began), Cached (the items were
     * reset: from the stored copy, or for a refresh), Updated (a fetch ended), Failed, Idle (nothing
     * running). The item events ({@link SectionItemEvent}) are of the same stream.
     */
    public abstract static class SectionEvent {
        private final boolean loadMore;

        SectionEvent(boolean loadMore) {
            this.loadMore = loadMore;
        }

        public boolean isLoadMore() {
            return loadMore;
        }

        public static class Loading extends SectionItemEvent {
            public Loading(boolean isLoadMore) {
                super(isLoadMore);
            }
        }

        public static class Cached extends SectionItemEvent {
            public final boolean fromCache;

            public Cached(boolean fromCache) {
                super(false);
                this.fromCache = fromCache;
            }
        }

        public static class Updated extends SectionItemEvent {
            public Updated(boolean isLoadMore) {
                super(isLoadMore);
            }
        }

        public static class Failed extends SectionItemEvent {
            public final Throwable error;

            public Failed(boolean isLoadMore, Throwable error) {
                super(isLoadMore);
                this.error = error;
            }
        }

        public static class Idle extends SectionItemEvent {
            public Idle(boolean isLoadMore) {
                super(isLoadMore);
            }
        }
    }

    /** The items of a fetch, one by one, between FetchStarted and FetchEnded. */
    public abstract static class SectionItemEvent extends SectionEvent {
        SectionItemEvent(boolean isLoadMore) {
            super(isLoadMore);
        }

        public static class FetchStarted extends SectionItemEvent {
            public FetchStarted(boolean isLoadMore) {
                super(isLoadMore);
            }
        }

        public static class FetchingMore extends SectionItemEvent {
            public FetchingMore() {
                super(true);
            }
        }

        public static class NewItem extends SectionItemEvent {
            public final FeedItem item;

            public NewItem(FeedItem item) {
                this(false, item);
            }

            public NewItem(boolean isLoadMore, FeedItem item) {
                super(isLoadMore);
                this.item = item;
            }
        }

        public static class ItemChanged extends SectionItemEvent {
            public final FeedItem item;

            public ItemChanged(FeedItem item) {
                super(false);
                this.item = item;
            }
        }

        public static class FetchEnded extends SectionItemEvent {
            public FetchEnded(boolean isLoadMore) {
                super(isLoadMore);
            }
        }
    }

    /** A section suggested to follow, from the content guide. */
    public static class FollowDiscoverySection {
        public final ConfigSection configSection;

        public FollowDiscoverySection(ConfigSection configSection) {
            this.configSection = configSection;
        }
    }

    /** A recommended section, as the server describes it. */
    public static class RecommendationItem {
        public String remoteId;
        public String title;
        public String description;
        public Image image;
        public int followerCount;

        public String getRemoteId() {
            return remoteId;
        }
    }
}
