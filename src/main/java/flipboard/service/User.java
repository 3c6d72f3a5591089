package flipboard.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import flipboard.collect.JsonParser;
import flipboard.event.EventBus;
import flipboard.model.ConfigService;
import flipboard.model.EditorialBoards;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Magazine;
import flipboard.model.TocSection;
import flipboard.model.UserService;
import flipboard.model.UserState;
import flipboard.toolbox.messaging.MessageBus;
import flipboard.util.Log;
import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * The user of the app, signed in or anonymous (uid "0"): the sections the user follows (the
 * table of contents) and the others the app has opened, the service accounts, the magazines and
 * the muted authors and sources. Kept in the app database (FlipboardSqLiteHelper: the sections,
 * accounts, userstate and magazines tables, rows keyed by uid) and synced with the server's user
 * state.
 */
public class User {
    public static final String ANONYMOUS_UID = "0";
    public static final String MAGAZINES_TABLE = "magazines(id INTEGER PRIMARY KEY, uid TEXT, remoteid TEXT, descriptor BLOB)";
    public static final String DATABASE_NAME = "flipboard.db";
    private static final String NOTIFICATIONS_READ_KEY = "notifications_read_time_";
    /** A sync is due once the state is this old. */
    public static final long SYNC_INTERVAL_MILLIS = 30 * 60 * 1000L;

    /** Session changes (a new signed-in user) and changes to the user's sections, app-wide. */
    public static final EventBus<UserHolder> eventBus = new EventBus<>();

    private static final Log log = Log.getLog("user");
    private static FlipboardSqLiteHelper database;

    /** The user's id; "0" for the anonymous user. */
    public String uid;

    private final MessageBus<UserEvent, Message> userBus = new MessageBus<>();
    private final MessageBus<ItemActionEvent, ItemActionMessage> itemActionBus = new MessageBus<>();
    /** Every section the app knows for this user, by remote id; in table of contents order first. */
    private final Map<String, Section> sectionsById = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The table of contents: the sections the user follows, in order. */
    private final List<Section> sections = new CopyOnWriteArrayList<>();
    private final Map<String, Account> accounts = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<SyncListener> syncListeners = new CopyOnWriteArrayList<>();
    private final Set<String> flaggedItemIds = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> mutedSourceDomains = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> hiddenItemIds = Collections.synchronizedSet(new HashSet<>());
    private List<Magazine> magazines = new ArrayList<>();
    private List<Magazine> contributorMagazines = new ArrayList<>();
    private UserState userState;
    private SyncStateListener syncStateListener;
    private boolean syncPending;
    private boolean syncNeeded;
    private long lastRefresh;
    private boolean loaded;
    private boolean sessionExpired;
    private int unreadNotificationCount;
    private long notificationsReadTime;

    public User(String uid) {
        this.uid = uid != null ? uid : ANONYMOUS_UID;
    }

    /** A user with the numeric id the server gave. */
    public User(int uid) {
        this(String.valueOf(uid));
    }

    // ---- identity ----

    public String getUserId() {
        return uid;
    }

    /** Has a real (server-given) id. */
    public boolean hasUid() {
        return uid != null && !ANONYMOUS_UID.equals(uid);
    }

    /** Signed in: a server id and a flipboard account. */
    public boolean isLoggedIn() {
        return hasUid() && getAccount(Section.SERVICE_FLIPBOARD) != null;
    }

    public boolean isAnonymous() {
        return !isLoggedIn();
    }

    /** Signed in, with a session the server has not refused. */
    public boolean hasValidSession() {
        return isLoggedIn() && !sessionExpired;
    }

    /** The server refused the session; the user has to sign in again. */
    public void markSessionExpired() {
        sessionExpired = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Through onboarding (or signed in). */
    public boolean hasFinishedSetup() {
        return isLoggedIn() || !FlipboardManager.getInstance().isFirstLaunch();
    }

    /** The server gave the anonymous user an id: moves the stored rows over to it. */
    public void updateUid(String newUid) {
        if (newUid == null || newUid.equals(uid)) {
            return;
        }
        String oldUid = uid;
        uid = newUid;
        SQLiteDatabase db = db();
        ContentValues values = new ContentValues();
        values.put("uid", newUid);
        String[] args = {oldUid};
        db.update("sections", values, "uid = ?", args);
        db.update("accounts", values, "uid = ?", args);
        db.update("userstate", values, "uid = ?", args);
        db.update("magazines", values, "uid = ?", args);
        FlipboardManager.getInstance().getSharedPrefs().edit().putString(FlipboardManager.USER_UID_KEY, newUid).apply();
    }

    // ---- buses ----

    /** The user's messages ({@link Message}) and hidden items ({@link HideMessage}). */
    public MessageBus<UserEvent, Message> getEventBus() {
        return userBus;
    }

    /** What the user did to items (muted, flagged...), for feedback on screen. */
    public MessageBus<ItemActionEvent, ItemActionMessage> getItemActionBus() {
        return itemActionBus;
    }

    private void post(Message message, Section section) {
        userBus.post(new UserEvent(message, section, null, null));
    }

    // ---- sections ----

    /** The table of contents: the sections the user follows, in order. */
    public List<Section> getSections() {
        return sections;
    }

    /** The section with the remote id, when the user has it. */
    public Section findSection(String remoteId) {
        return remoteId != null ? sectionsById.get(remoteId) : null;
    }

    /** The same as {@link #findSection(String)}. */
    public Section getSection(String remoteId) {
        return findSection(remoteId);
    }

    /** The section the link points at; a new one (registered) when the user has none. */
    public Section getSection(FeedSectionLink link) {
        Section section = findSection(link.getRemoteid());
        if (section == null) {
            section = new Section(link);
            addSection(section);
        }
        return section;
    }

    /** The same as {@link #findSection(String)}. */
    public Section getSectionById(String remoteId) {
        return findSection(remoteId);
    }

    /** The top stories section, created on first use and kept first in the table of contents. */
    public Section getCoverStories() {
        Section section = findSection(Section.DEFAULT_SECTION_ID);
        if (section == null) {
            section = new Section(Section.DEFAULT_SECTION_ID, Section.DEFAULT_FEED_TYPE, null, Section.SERVICE_FLIPBOARD, null, false);
            addSection(section, 0, true, false, true, null, null);
        }
        return section;
    }

    /** The first page of the home: the top stories. */
    public Section getHomeSection() {
        return getCoverStories();
    }

    /** The section of the user's notifications, created on first use (not in the table of contents). */
    public Section getNotificationsSection() {
        String id = Section.NOTIFICATIONS_SECTION_PREFIX + uid;
        Section section = findSection(id);
        if (section == null) {
            section = new Section(id, Section.FEED_TYPE_NOTIFICATIONS, null, Section.SERVICE_FLIPBOARD, null, true);
            addSection(section);
        }
        return section;
    }

    /** The section on screen. */
    public Section getCurrentSection() {
        return FlipboardManager.getInstance().getCurrentSection();
    }

    /** Registers a section the app opens; it is kept, but not added to the table of contents. */
    public void addSection(Section section) {
        addSection(section, -1, false, false, true, null, null);
    }

    /**
     * Adds the section; with inToc it is followed, at position (-1 or below: at the end).
     *
     * @param sync     push the new table of contents to the server
     * @param saveNow  save (and sync) now; a batch passes false for all but its last section
     * @param navFrom  where the follow came from, for usage
     * @param extra    more usage data (unused when null)
     */
    public void addSection(Section section, int position, boolean inToc, boolean sync, boolean saveNow, String navFrom, Map<String, Object> extra) {
        String id = section.getRemoteId();
        Section existing = findSection(id);
        if (existing != null && existing != section) {
            section = existing;
        }
        sectionsById.put(id, section);
        if (inToc && !sections.contains(section)) {
            if (position >= 0 && position <= sections.size()) {
                sections.add(position, section);
            } else {
                sections.add(section);
            }
            section.setInToc(true);
            if (navFrom != null) {
                log.info("follow %s from %s", id, navFrom);
            }
            syncNeeded = syncNeeded || sync;
            post(Message.SECTION_ADDED, section);
        }
        if (saveNow) {
            saveSections();
            if (syncNeeded) {
                requestSync();
            }
            eventBus.post(new UserScoped(this, 's'));
        }
    }

    /** Unfollows the section and tells the server. */
    public void removeSection(Section section) {
        removeSection(section, true);
    }

    /** Unfollows the section (it stays known). */
    public void removeSection(Section section, boolean sync) {
        if (sections.remove(section)) {
            section.setInToc(false);
            syncNeeded = syncNeeded || sync;
            saveSections();
            post(Message.SECTION_REMOVED, section);
            if (section.isBoard()) {
                post(Message.BOARD_REMOVED, section);
            }
            if (syncNeeded) {
                requestSync();
            }
            eventBus.post(new UserScoped(this, 's'));
        }
    }

    /** Moves a followed section to a new position in the table of contents. */
    public void moveSection(Section section, int position) {
        if (sections.remove(section)) {
            sections.add(Math.max(0, Math.min(position, sections.size())), section);
            syncNeeded = true;
            saveSections();
            post(Message.SECTIONS_CHANGED, section);
        }
    }

    /** The known section with the id, or a new one, registered (its screen looks it up by id). */
    public Section findOrCreateSection(String remoteId, String title, String service, String feedType, String authorDisplayName) {
        Section section = findSection(remoteId);
        if (section == null) {
            section = new Section(remoteId, feedType, title, service, null, false);
            section.getMeta().authorDisplayName = authorDisplayName;
            addSection(section);
        }
        return section;
    }

    /** The known section with the id, or a new one, registered. */
    public Section addOrGetSection(String remoteId, String feedType, String title, String service, String imageUrl) {
        Section section = findSection(remoteId);
        if (section == null) {
            section = new Section(remoteId, feedType, title, service, imageUrl, false);
            addSection(section);
        }
        return section;
    }

    /** The section is known but hidden: not in the table of contents, or set invisible. */
    public boolean isHidden(String remoteId) {
        Section section = findSection(remoteId);
        return section != null && (!section.isInToc() || !section.getVisible());
    }

    /** Whether the user follows a section of a service (or the service's sections in general). */
    public boolean isLoggedInToService(String remoteIdOrService) {
        if (remoteIdOrService == null) {
            return false;
        }
        int slash = remoteIdOrService.indexOf('/');
        String service = slash > 0 ? remoteIdOrService.substring(0, slash) : remoteIdOrService;
        return getAccount(service) != null;
    }

    // ---- accounts ----

    public Account getAccount(String service) {
        return service != null ? accounts.get(service) : null;
    }

    /** The user's flipboard account, when signed in. */
    public Account flipboardAccount() {
        return getAccount(Section.SERVICE_FLIPBOARD);
    }

    /** The user's name on the service (screen name), when the user has an account there. */
    public String getUsername(String service) {
        Account account = getAccount(service);
        return account != null ? account.getScreenName() : null;
    }

    /** The display name of the service (from the services file), or the id itself. */
    public String getServiceName(String service) {
        ConfigService config = FlipboardManager.getInstance().getConfigService(service);
        return config != null && config.getDisplayName() != null ? config.getDisplayName() : service;
    }

    public List<Account> getAccounts() {
        synchronized (accounts) {
            return new ArrayList<>(accounts.values());
        }
    }

    public void addAccount(Account account) {
        if (account == null) {
            return;
        }
        accounts.put(account.getServiceName(), account);
        saveAccounts();
        FlipboardManager.getInstance().getSectionsAndAccountNotifier().post(FlipboardManager.SectionsAndAccountMessage.ACCOUNT_ADDED, account);
    }

    public void removeAccount(String service) {
        Account removed = accounts.remove(service);
        if (removed != null) {
            db().delete("accounts", "uid = ? AND service = ?", new String[]{uid, service});
            FlipboardManager.getInstance().getSectionsAndAccountNotifier().post(FlipboardManager.SectionsAndAccountMessage.ACCOUNT_REMOVED, removed);
        }
    }

    /** The accounts the server lists for the user replace the stored ones. */
    public void updateServices(List<UserService> services, List<UserService> readLaterServices) {
        if (services == null && readLaterServices == null) {
            return;
        }
        synchronized (accounts) {
            accounts.clear();
            if (services != null) {
                for (UserService service : services) {
                    if (service.getService() != null) {
                        accounts.put(service.getService(), new Account(service));
                    }
                }
            }
            if (readLaterServices != null) {
                for (UserService service : readLaterServices) {
                    if (service.getService() != null && !accounts.containsKey(service.getService())) {
                        accounts.put(service.getService(), new Account(service));
                    }
                }
            }
        }
        if (loaded) {
            saveAccounts();
        }
    }

    // ---- magazines ----

    public List<Magazine> getMagazines() {
        return magazines;
    }

    public void setMagazines(List<Magazine> magazines) {
        this.magazines = magazines != null ? new ArrayList<>(magazines) : new ArrayList<>();
        if (loaded) {
            saveMagazines();
        }
        post(Message.MAGAZINES_CHANGED, null);
    }

    /** Drops the magazine (deleted) from the user's magazines. */
    public void removeMagazine(String magazineTarget) {
        List<Magazine> kept = new ArrayList<>();
        for (Magazine magazine : magazines) {
            if (magazineTarget == null || !magazineTarget.equals(magazine.magazineTarget)) {
                kept.add(magazine);
            }
        }
        if (kept.size() != magazines.size()) {
            setMagazines(kept);
        }
    }

    /** Magazines the user made that the server has not listed yet. */
    public List<Magazine> getLocalMagazines() {
        List<Magazine> local = new ArrayList<>();
        for (Magazine magazine : magazines) {
            if (magazine.magazineTarget == null) {
                local.add(magazine);
            }
        }
        return local;
    }

    /** Magazines of others that the user contributes to. */
    public List<Magazine> getRemoteSubscribedMagazines() {
        return contributorMagazines;
    }

    public void setContributorMagazines(List<Magazine> magazines) {
        contributorMagazines = magazines != null ? new ArrayList<>(magazines) : new ArrayList<>();
    }

    /** The magazine with the remote id (with or without the "auth/" prefix) or target. */
    public Magazine getMagazine(String remoteIdOrTarget) {
        if (remoteIdOrTarget == null) {
            return null;
        }
        String bare = remoteIdOrTarget.startsWith("auth/") ? remoteIdOrTarget.substring(5) : remoteIdOrTarget;
        List<Magazine> all = new ArrayList<>(magazines);
        all.addAll(contributorMagazines);
        for (Magazine magazine : all) {
            String remoteId = magazine.remoteid;
            if (remoteId != null && (remoteId.equals(remoteIdOrTarget) || remoteId.equals(bare) || remoteId.equals("auth/" + bare))) {
                return magazine;
            }
            if (remoteIdOrTarget.equals(magazine.magazineTarget)) {
                return magazine;
            }
        }
        return null;
    }

    /** The magazine with the target, mine or one I contribute to. */
    public Magazine findMagazine(String magazineTarget) {
        return getMagazine(magazineTarget);
    }

    /** Boards the editors recommend to a new user. */
    public Observable<EditorialBoards> getRecommendedBoards() {
        return FlipboardManager.getInstance().getFlapClient().getApi().getRecommendedBoards();
    }

    // ---- muting, flagging, unread ----

    public boolean isItemMuted(FeedItem item) {
        if (item == null) {
            return false;
        }
        if (item.sourceDomain != null && mutedSourceDomains.contains(item.sourceDomain)) {
            return true;
        }
        if (item.getId() != null && hiddenItemIds.contains(item.getId())) {
            return true;
        }
        UserState.Data data = stateData();
        if (data != null && item.userid != null) {
            for (UserState.MutedAuthor author : data.getMutedAuthors()) {
                if (item.userid.equals(author.getAuthorID()) && (author.getServiceName() == null || author.getServiceName().equals(item.service))) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isItemFlagged(FeedItem item) {
        return item != null && item.getId() != null && flaggedItemIds.contains(item.getId());
    }

    /** Hidden from the notification lists: muted or flagged. */
    public boolean shouldHide(FeedItem item) {
        return isItemMuted(item) || isItemFlagged(item);
    }

    /** Hides the item from the user's feeds from now on. */
    public void hideItem(FeedItem item) {
        if (item.getId() != null) {
            hiddenItemIds.add(item.getId());
            saveState();
            userBus.post(new HideMessage(item));
        }
    }

    /** Flags the item (reported as inappropriate): it is hidden from now on. */
    public void flagItem(FeedItem item) {
        if (item.getId() != null) {
            flaggedItemIds.add(item.getId());
            userBus.post(new HideMessage(item));
            itemActionBus.post(new ItemActionEvent(ItemActionMessage.FLAGGED_ITEM, item));
        }
    }

    /** Mutes the item's source domain. */
    public void muteSourceDomain(FeedItem item) {
        if (item.sourceDomain != null) {
            mutedSourceDomains.add(item.sourceDomain);
            saveState();
            itemActionBus.post(new ItemActionEvent(ItemActionMessage.MUTED_ITEM, item));
        }
    }

    public void unmuteSourceDomains(List<String> domains) {
        if (domains != null && mutedSourceDomains.removeAll(domains)) {
            saveState();
        }
    }

    /** The dateCreated (seconds) of the newest notification the user has seen; 0 before any. */
    public long getNotificationsReadTime() {
        return notificationsReadTime;
    }

    /** The notifications up to that dateCreated (seconds) are read. */
    public void markNotificationsRead(long untilDateCreated) {
        if (untilDateCreated > notificationsReadTime) {
            notificationsReadTime = untilDateCreated;
            FlipboardManager.getInstance().getSharedPrefs().edit().putLong(NOTIFICATIONS_READ_KEY + uid, untilDateCreated).apply();
        }
        Section notifications = getNotificationsSection();
        int unread = 0;
        for (FeedItem item : notifications.getItems()) {
            if (item.dateCreated > notificationsReadTime) {
                unread++;
            }
        }
        notifications.setUnreadCount(unread);
        updateUnreadState();
    }

    public int getUnreadNotificationCount() {
        return unreadNotificationCount;
    }

    /** Counts the unread notifications and tells the listeners. */
    public void updateUnreadState() {
        unreadNotificationCount = getNotificationsSection().getUnreadCount();
        post(Message.UNREAD_NOTIFICATIONS_UPDATED, null);
    }

    // ---- state and sync ----

    public UserState getUserState() {
        return userState;
    }

    /** Replaces the pending state; null detaches it (the caller syncs it itself). */
    public void setUserState(UserState state) {
        this.userState = state;
    }

    public SyncStateListener getSyncStateListener() {
        return syncStateListener;
    }

    /** While set, sync requests are offered to it; one it accepts waits (see {@link #getSyncPending()}). */
    public void setSyncStateListener(SyncStateListener listener) {
        this.syncStateListener = listener;
    }

    public boolean getSyncPending() {
        return syncPending;
    }

    public void setSyncPending(boolean syncPending) {
        this.syncPending = syncPending;
    }

    public void addSyncListener(SyncListener listener) {
        syncListeners.add(listener);
    }

    public void removeSyncListener(SyncListener listener) {
        syncListeners.remove(listener);
    }

    /** A sync is due: the state changed, or it is older than the sync interval. */
    public boolean needsSync(long now) {
        return syncNeeded || now - lastRefresh > SYNC_INTERVAL_MILLIS;
    }

    /** Applies the listener's changes (when it reports one, the state is saved), then syncs. */
    public void sync(SyncStateListener listener) {
        if (listener != null && listener.update()) {
            syncNeeded = true;
            saveSections();
        }
        requestSync();
    }

    /** Syncs the state with the server; the observer hears how it ended. */
    public void sync(final Flap.SyncObserver observer) {
        if (observer != null) {
            addSyncListener(new SyncListener() {
                @Override
                public void onSyncFinished(User user, boolean success) {
                    removeSyncListener(this);
                    observer.onSyncFinished(success, null);
                }
            });
        }
        requestSync();
    }

    private void requestSync() {
        if (syncStateListener != null && syncStateListener.onSyncRequested()) {
            return;
        }
        if (!hasUid()) {
            finishSync(true);
            return;
        }
        syncToServerEvents(buildState())
                .subscribeOn(Schedulers.io())
                .subscribe(state -> { }, e -> log.warn("user state sync failed: %s", String.valueOf(e.getMessage())));
    }

    /** Sends the state to the server; the answer's revision is kept. The sync listeners are told. */
    public Observable<UserState> syncToServerEvents(UserState state) {
        final UserState toSend = state != null ? state : buildState();
        return FlipboardManager.getInstance().getFlapClient().getApi().putUserState(toSend)
                .doOnNext(answer -> {
                    if (answer != null && answer.getSuccess()) {
                        if (answer.getState() != null) {
                            toSend.setState(answer.getState());
                        }
                        userState = toSend;
                        syncNeeded = false;
                        syncPending = false;
                        lastRefresh = System.currentTimeMillis();
                        saveState();
                        finishSync(true);
                    } else {
                        // a state made from an older revision: the server's current state wins
                        if (answer != null && answer.getState() != null) {
                            answer.setSuccess(true);
                            applyServerState(answer);
                        }
                        finishSync(false);
                    }
                })
                .doOnError(e -> finishSync(false));
    }

    private void finishSync(boolean success) {
        for (SyncListener listener : syncListeners) {
            listener.onSyncFinished(this, success);
        }
        post(success ? Message.SYNC_SUCCEEDED : Message.SYNC_FAILED, null);
    }

    /** The server has a newer state: fetches it and takes its table of contents. */
    public void checkStateRevision(int revision) {
        UserState.State current = userState != null ? userState.getState() : null;
        if (current != null && current.getRevision() >= revision) {
            return;
        }
        fetchState();
    }

    /** Fetches the server's state (after a sign-in) and takes its table of contents. */
    public void fetchState() {
        FlipboardManager.getInstance().getFlapClient().getApi().getUserState()
                .subscribeOn(Schedulers.io())
                .subscribe(state -> FlipboardManager.getInstance().post(() -> applyServerState(state)),
                        e -> log.warn("user state fetch failed: %s", String.valueOf(e.getMessage())));
    }

    private void applyServerState(UserState state) {
        if (state == null || !state.getSuccess() || state.getState() == null) {
            return;
        }
        userState = state;
        lastRefresh = System.currentTimeMillis();
        UserState.Data data = state.getState().getData();
        if (data != null) {
            List<Section> toc = new ArrayList<>();
            for (TocSection tocSection : data.getTocSections()) {
                Section section = findSection(tocSection.getRemoteid());
                if (section == null) {
                    section = new Section(tocSection);
                    sectionsById.put(section.getRemoteId(), section);
                }
                section.setInToc(true);
                toc.add(section);
            }
            for (Section old : sections) {
                if (!toc.contains(old)) {
                    old.setInToc(false);
                }
            }
            sections.clear();
            sections.addAll(toc);
            saveSections();
            post(Message.SECTIONS_CHANGED, null);
            eventBus.post(new UserScoped(this, 's'));
        }
        saveState();
    }

    /** The state to send: the table of contents and the muted authors, at the known revision. */
    private UserState buildState() {
        UserState state = new UserState();
        UserState.State inner = new UserState.State();
        UserState.Data data = new UserState.Data();
        for (Section section : sections) {
            data.getTocSections().add(section.getTocSection());
        }
        UserState.Data old = stateData();
        if (old != null) {
            data.getMutedAuthors().addAll(old.getMutedAuthors());
        }
        inner.setData(data);
        UserState.State known = userState != null ? userState.getState() : null;
        inner.setRevision(known != null ? known.getRevision() : 0);
        state.setState(inner);
        state.setSuccess(true);
        return state;
    }

    private UserState.Data stateData() {
        UserState state = userState;
        return state != null && state.getState() != null ? state.getState().getData() : null;
    }

    /** Saves sections and state. */
    public void saveChanges() {
        if (!loaded) {
            return;
        }
        saveSections();
        saveState();
    }

    /** Forgets the synced state (a new user starts from the server's). */
    public void clearState() {
        userState = null;
        syncNeeded = true;
        lastRefresh = 0;
        db().delete("userstate", "uid = ?", new String[]{uid});
    }

    /** Empties the user in memory (its stored rows stay until {@link #deleteData()}). */
    public void reset() {
        sections.clear();
        sectionsById.clear();
        accounts.clear();
        magazines = new ArrayList<>();
        contributorMagazines = new ArrayList<>();
        userState = null;
        flaggedItemIds.clear();
        hiddenItemIds.clear();
        mutedSourceDomains.clear();
    }

    // ---- database ----

    private static synchronized SQLiteDatabase db() {
        if (database == null) {
            FlipboardManager manager = FlipboardManager.getInstance();
            database = new FlipboardSqLiteHelper(manager, MAGAZINES_TABLE, manager.getAppContext(), DATABASE_NAME);
        }
        return database.getWritableDatabase();
    }

    /** Reads the user's rows; onLoaded runs afterwards. */
    public void load(Runnable onLoaded) {
        SQLiteDatabase db = db();
        String[] args = {uid};
        try (Cursor c = db.query("accounts", new String[]{"service", "descriptor"}, "uid = ?", args, null, null, "id")) {
            while (c.moveToNext()) {
                UserService service = JsonParser.fromJson(c.getBlob(1), UserService.class);
                if (service != null && !accounts.containsKey(c.getString(0))) {
                    if (service.getService() == null) {
                        service.setService(c.getString(0));
                    }
                    accounts.put(c.getString(0), new Account(service));
                }
            }
        }
        List<Section> toc = new ArrayList<>();
        try (Cursor c = db.query("sections", new String[]{"tocItem", "metaData", "pos", "unreadRemoteId"}, "uid = ?", args, null, null, "pos")) {
            while (c.moveToNext()) {
                TocSection tocSection = JsonParser.fromJson(c.getBlob(0), TocSection.class);
                if (tocSection == null || tocSection.getRemoteid() == null) {
                    continue;
                }
                Section section = new Section(tocSection);
                byte[] meta = c.getBlob(1);
                if (meta != null) {
                    section.restoreMeta(meta);
                }
                section.setLastReadItemId(c.getString(3));
                sectionsById.put(section.getRemoteId(), section);
                if (c.getInt(2) >= 0) {
                    section.setInToc(true);
                    toc.add(section);
                }
            }
        }
        sections.addAll(toc);
        try (Cursor c = db.query("userstate", new String[]{"state", "syncNeeded", "lastRefresh"}, "uid = ?", args, null, null, null)) {
            if (c.moveToFirst()) {
                byte[] state = c.getBlob(0);
                if (state != null) {
                    StoredState stored = JsonParser.fromJson(state, StoredState.class);
                    if (stored != null) {
                        userState = stored.state;
                        if (stored.mutedSourceDomains != null) {
                            mutedSourceDomains.addAll(stored.mutedSourceDomains);
                        }
                        if (stored.flaggedItemIds != null) {
                            flaggedItemIds.addAll(stored.flaggedItemIds);
                        }
                        if (stored.hiddenItemIds != null) {
                            hiddenItemIds.addAll(stored.hiddenItemIds);
                        }
                    }
                }
                syncNeeded = c.getInt(1) != 0;
                lastRefresh = c.getLong(2);
            }
        }
        List<Magazine> stored = new ArrayList<>();
        try (Cursor c = db.query("magazines", new String[]{"descriptor"}, "uid = ?", args, null, null, "id")) {
            while (c.moveToNext()) {
                Magazine magazine = JsonParser.fromJson(c.getBlob(0), Magazine.class);
                if (magazine != null) {
                    stored.add(magazine);
                }
            }
        }
        boolean magazinesSetBeforeLoad = !magazines.isEmpty();
        if (!magazinesSetBeforeLoad) {
            magazines = stored;
        }
        notificationsReadTime = FlipboardManager.getInstance().getSharedPrefs().getLong(NOTIFICATIONS_READ_KEY + uid, 0);
        loaded = true;
        // What was set before the load (a new sign-in's accounts and magazines) is stored now.
        if (!accounts.isEmpty()) {
            saveAccounts();
        }
        if (magazinesSetBeforeLoad) {
            saveMagazines();
        }
        if (onLoaded != null) {
            onLoaded.run();
        }
    }

    /** Writes every known section (followed ones with their position, the others with -1). */
    public void saveSections() {
        if (!loaded) {
            return;
        }
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            List<Section> all;
            synchronized (sectionsById) {
                all = new ArrayList<>(sectionsById.values());
            }
            for (Section section : all) {
                writeSection(db, section);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Saves one section's row (description, metadata, position). */
    public void saveSection(Section section) {
        if (loaded) {
            writeSection(db(), section);
        }
    }

    private void writeSection(SQLiteDatabase db, Section section) {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("service", section.getService());
        values.put("sectionId", section.getRemoteId());
        values.put("remoteId", section.getRemoteId());
        values.put("title", section.getTitle());
        values.put("image", section.getTocSection().getImageUrl());
        values.put("private", section.getTocSection().get_private());
        values.put("unreadRemoteId", section.getLastReadItemId());
        values.put("tocItem", json(section.getTocSection()));
        values.put("pos", section.isInToc() ? sections.indexOf(section) : -1);
        values.put("metaData", json(section.getMeta()));
        int updated = db.update("sections", values, "uid = ? AND remoteId = ?", new String[]{uid, section.getRemoteId()});
        if (updated == 0) {
            db.insert("sections", null, values);
        }
    }

    /** Stores the feed items of the section (its cached copy). */
    public void saveSectionItems(Section section, byte[] items) {
        ContentValues values = new ContentValues();
        values.put("items", items);
        int updated = db().update("sections", values, "uid = ? AND remoteId = ?", new String[]{uid, section.getRemoteId()});
        if (updated == 0) {
            values.put("uid", uid);
            values.put("sectionId", section.getRemoteId());
            values.put("remoteId", section.getRemoteId());
            values.put("tocItem", json(section.getTocSection()));
            values.put("pos", -1);
            db().insert("sections", null, values);
        }
    }

    /** The stored feed items of the section, or null. */
    public byte[] loadSectionItems(Section section) {
        try (Cursor c = db().query("sections", new String[]{"items"}, "uid = ? AND remoteId = ?", new String[]{uid, section.getRemoteId()}, null, null, null)) {
            return c.moveToFirst() ? c.getBlob(0) : null;
        }
    }

    public void saveAccounts() {
        if (!loaded) {
            return;
        }
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            db.delete("accounts", "uid = ?", new String[]{uid});
            for (Account account : getAccounts()) {
                UserService service = account.getUserService();
                ContentValues values = new ContentValues();
                values.put("uid", uid);
                values.put("service", account.getServiceName());
                values.put("serviceId", service.getUserid());
                values.put("name", service.getName());
                values.put("screenName", service.getScreenname());
                values.put("email", service.getEmail());
                values.put("image", account.getImage());
                values.put("descriptor", json(service));
                db.insert("accounts", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void saveMagazines() {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            db.delete("magazines", "uid = ?", new String[]{uid});
            for (Magazine magazine : magazines) {
                ContentValues values = new ContentValues();
                values.put("uid", uid);
                values.put("remoteid", magazine.remoteid);
                values.put("descriptor", json(magazine));
                db.insert("magazines", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void saveState() {
        if (!loaded) {
            return;
        }
        StoredState stored = new StoredState();
        stored.state = userState;
        stored.mutedSourceDomains = new ArrayList<>(mutedSourceDomains);
        stored.flaggedItemIds = new ArrayList<>(flaggedItemIds);
        stored.hiddenItemIds = new ArrayList<>(hiddenItemIds);
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("state", json(stored));
        values.put("syncNeeded", syncNeeded ? 1 : 0);
        values.put("lastRefresh", lastRefresh);
        SQLiteDatabase db = db();
        if (db.update("userstate", values, "uid = ?", new String[]{uid}) == 0) {
            db.insert("userstate", null, values);
        }
    }

    /** Deletes the user's stored rows (sign-out). */
    public void deleteData() {
        SQLiteDatabase db = db();
        String[] args = {uid};
        db.delete("sections", "uid = ?", args);
        db.delete("accounts", "uid = ?", args);
        db.delete("userstate", "uid = ?", args);
        db.delete("magazines", "uid = ?", args);
        reset();
    }

    private static byte[] json(Object value) {
        return JsonParser.toJson(value).getBytes(StandardCharsets.UTF_8);
    }

    /** What the userstate row holds: the synced state plus the local-only mutes and flags. */
    static class StoredState {
        UserState state;
        List<String> mutedSourceDomains;
        List<String> flaggedItemIds;
        List<String> hiddenItemIds;
    }

    // ---- types ----

    /** Offered each sync request (onSyncRequested: true keeps it pending) and asked for changes (update). */
    public interface SyncStateListener {
        /** Applies changes to the state; true when something changed. */
        default boolean update() {
            return false;
        }

        /** A sync is about to start; true makes it wait. */
        default boolean onSyncRequested() {
            return false;
        }
    }

    /** Told when a sync with the server has ended. */
    public interface SyncListener {
        void onSyncFinished(User user, boolean success);
    }

    public enum Message {
        SECTION_ADDED, SECTION_REMOVED, SECTIONS_CHANGED, BOARD_REMOVED, BOARDS_CHANGED, MAGAZINES_CHANGED,
        GROUP_MAGAZINE_CREATED, COMMUNITY_GROUP_UPDATED, METRICS_CHANGED, UNREAD_NOTIFICATIONS_UPDATED,
        ITEM_HIDDEN, SYNC_SUCCEEDED, SYNC_FAILED
    }

    /** Anything sent on the user's bus. */
    public interface UserBusMessage {
    }

    /** A user message, with the section (or magazine topic) it is about. */
    public static class UserEvent extends MessageBus.Message<Message> implements UserBusMessage {
        public final Section section;
        public final String rootTopicId;
        public final String topicTitle;

        public UserEvent(Message message, Section section, String rootTopicId, String topicTitle) {
            super(message);
            this.section = section;
            this.rootTopicId = rootTopicId;
            this.topicTitle = topicTitle;
        }
    }

    /** An item the user hid (flagged or muted). */
    public static class HideMessage extends UserEvent {
        public final FeedItem target;

        public HideMessage(FeedItem target) {
            super(Message.ITEM_HIDDEN, null, null, null);
            this.target = target;
        }
    }

    public enum ItemActionMessage {
        DISINTEREST, OFF_TOPIC, FLAGGED_ITEM, MUTED_ITEM, UNMUTED_SOURCE, LIKED, UNLIKED, SHARED
    }

    /** What the user did to an item. */
    public static class ItemActionEvent extends MessageBus.Message<ItemActionMessage> {
        public final FeedItem item;

        public ItemActionEvent(ItemActionMessage message, FeedItem item) {
            super(message);
            this.item = item;
        }
    }
}
