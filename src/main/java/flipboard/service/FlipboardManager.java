package flipboard.service;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.flipboard.json.JsonSerializer;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import flipboard.abtest.ExperimentManager;
import flipboard.activities.AccountLoginActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.build.BuildConfig;
import flipboard.collect.JsonParser;
import flipboard.event.UserEventBus;
import flipboard.event.UserStateEvent;
import flipboard.gui.section.PageTemplates;
import flipboard.io.FavoritesRepository;
import flipboard.io.FlipModes;
import flipboard.io.NetworkMonitor;
import flipboard.io.UserDataCache;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FirstRunSection;
import flipboard.model.SectionPageTemplate;
import flipboard.model.UserInfo;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.receivers.FirstLaunchReminderReceiver;
import flipboard.toolbox.AppState;
import flipboard.toolbox.NotificationObserver;
import flipboard.util.Log;
import flipboard.util.TouchTracker;
import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * The app's singleton: the context, the settings, the signed-in {@link #getUser() user}, the
 * network and content API clients, the main and worker threads, and app-wide state (device kind,
 * first launch, navigation). The start-up (CoreInitializer) creates it before anything else runs;
 * afterwards it is reached as {@link #instance} or {@link #getInstance()}.
 */
public class FlipboardManager {

    /** The manager, set when it is created. */
    public static FlipboardManager instance;

    /** The app's settings file (the same file as {@code globalSharedPrefs}); set with the instance. */
    public static SharedPreferences sharedPrefs;

    public static final boolean isDevelopmentBuild = BuildConfig.DEBUG;
    public static final boolean isAmazonBuild = "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    public static final boolean isNook = "BarnesAndNoble".equalsIgnoreCase(Build.MANUFACTURER) || "NOOK".equalsIgnoreCase(Build.BRAND);

    public static final String PREFS_NAME = "flipboard_settings";
    public static final String STORE_KEY = "flipboard_store";
    public static final String SENECA_SOURCE_KEY = "seneca_source";
    public static final String BRIEFING_FLAG_KEY = "from_briefing";
    public static final String BRIEFING_CAMPAIGN_KEY = "briefing_campaign";
    public static final String EXTRA_FROM_SMARTLINK = "extra_from_smartlink";
    public static final String USER_UID_KEY = "user_uid";
    /** The flag that the account screen sets and AccountHelper.isSignedIn reads; logout clears it. */
    public static final String SIGNED_IN_KEY = AccountLoginActivity.signedInPrefKey;
    public static final String NEEDS_ONBOARDING_KEY = "needs_onboarding";
    public static final String ONBOARDING_STATE_KEY = "flipboard.app.PREF_KEY_ONBOARDING_STATE";
    public static final String LAUNCH_COUNT_KEY = "launch_count";
    public static final String SESSION_COUNT_KEY = "session_count";

    /** Failures of the experiments request are only logged. */
    public static final Action1<Throwable> ExperimentsErrorAction = new Action1<Throwable>() {
        @Override
        public void call(Throwable e) {
            Log.main.warn("experiments request failed: %s", String.valueOf(e.getMessage()));
        }
    };

    /** Recycles the page bitmaps flip views are done with. */
    public static final Action1<Bitmap> FlippingBitmapAction = new Action1<Bitmap>() {
        @Override
        public void call(Bitmap bitmap) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    };

    /** The application context. */
    public final Context appContext;
    public final Log log = Log.main;
    /** The content API's session calls (login, tracking). */
    public final Flap flap;

    public String udid;
    public String tuuid;
    /** The store the app was installed from, when set by the start-up. */
    public String storeChannel;
    public boolean hasDelayedStartup;
    public boolean screenLargeEnough = true;
    public int screenWidth;
    public int screenHeight;
    public boolean slowDrawEnabled;
    public boolean experimentsEnabled;
    public int assetCount;
    public boolean isDeviceCompatible = true;
    /** The URL the app was launched with (a deep link), and the last URL handled. */
    public String launchUrl;
    public String lastUrl;
    public String attribution;
    public TouchTracker currentTouch;
    public boolean isReloggingIn;
    public boolean isMagazineTransitioning;

    private final Handler handler;
    private final Thread mainThread;
    private final SharedPreferences prefs;
    private final Timer timer = new Timer("flipboard-timer", true);
    private final ExecutorService worker = Executors.newFixedThreadPool(2);
    private final NetworkMonitor networkManager;
    private final FlapClient flapClient;
    private final Notifier<FlipboardManager, SectionsAndAccountMessage> sectionsAndAccountNotifier;
    private final Map<String, WatchedFile> cachedFiles = new HashMap<>();
    private final List<Runnable> readyActions = new CopyOnWriteArrayList<>();
    private final List<Runnable> webViewActions = new ArrayList<>();
    private final Set<FirstRunSection> selectedFirstRunSections = new LinkedHashSet<>();
    private final NavigationState navigationState = new NavigationState();
    private final DebugInfo debugInfo = new DebugInfo();
    private final ClientConfig config = new ClientConfig();
    private final ContentBrandSafety brandSafety = new ContentBrandSafety();

    private User user;
    private FirebaseAnalytics analytics;
    private Typeface typeface;
    private volatile boolean ready;
    private boolean webViewReady;
    private volatile boolean uiBlocked;
    private String startupSource;
    private String navFrom;
    private Section currentSection;
    private FeedItem currentItem;
    private boolean restricted;
    private volatile Map<String, String> dynamicStrings = Collections.emptyMap();

    public FlipboardManager(Context context, Handler handler, Thread mainThread) {
        Context app = context.getApplicationContext();
        this.appContext = app != null ? app : context;
        this.handler = handler;
        this.mainThread = mainThread;
        this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        instance = this;
        sharedPrefs = prefs;
        this.networkManager = new NetworkMonitor(appContext, prefs);
        this.flapClient = new FlapClient(this, networkManager.getClient());
        this.flap = new Flap(this);
        this.sectionsAndAccountNotifier = new Notifier<>(this);
        prefs.edit().putInt(LAUNCH_COUNT_KEY, getLaunchCount() + 1).apply();
        if (appContext instanceof Application) {
            ((Application) appContext).registerActivityLifecycleCallbacks(new ActivityTracker());
        }
        this.user = loadUser();
        // a first run that a signed-out user leaves for the background is reminded of later
        AppState.events().subscribe(event -> {
            if (event == AppState.Event.Background.INSTANCE && isFirstLaunch() && !user.isLoggedIn()) {
                FirstLaunchReminderReceiver.scheduleReminder(appContext);
            }
        });
    }

    public static FlipboardManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FlipboardManager is not initialized");
        }
        return instance;
    }

    /** Whether the manager exists yet. */
    public static boolean isInitialized() {
        return instance != null;
    }

    /** Creates the manager when the start-up has not run yet (a broadcast woke the app). */
    public static void initialize(Context context) {
        if (instance == null) {
            Looper looper = Looper.getMainLooper();
            new FlipboardManager(context.getApplicationContext(), new Handler(looper), looper.getThread());
        }
    }

    // ---- context and settings ----

    public Context getAppContext() {
        return appContext;
    }

    /** The application context, as some screens name it. */
    public Context getContext() {
        return appContext;
    }

    /** The application context, as the start-up names it. */
    public Context getApp() {
        return appContext;
    }

    public Resources getResources() {
        return appContext.getResources();
    }

    public AssetManager getAssets() {
        return appContext.getAssets();
    }

    public SharedPreferences getSharedPrefs() {
        return prefs;
    }

    /** The same as {@link #getSharedPrefs()}. */
    public SharedPreferences getSharedPreferences() {
        return prefs;
    }

    /** The settings, as several screens name them. */
    public SharedPreferences getPrefs() {
        return prefs;
    }

    /** The settings file, reached without the instance. */
    public static SharedPreferences sharedPrefs() {
        return getInstance().prefs;
    }

    /** The file that holds the device's ids (udid, tuuid). */
    public SharedPreferences idPrefs() {
        return appContext.getSharedPreferences("flipboard_ids", Context.MODE_PRIVATE);
    }

    /** Settings that the start-up reads from the settings file. */
    public void readPreferences(SharedPreferences preferences) {
        hasDelayedStartup = preferences.getBoolean("delayed_startup", false);
        storeChannel = preferences.getString(STORE_KEY, storeChannel);
        restricted = preferences.getBoolean("restricted_mode", false);
        networkManager.setPaused(preferences.getBoolean("pause_network", false));
    }

    public Timer getTimer() {
        return timer;
    }

    public FirebaseAnalytics getAnalytics() {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(appContext);
        }
        return analytics;
    }

    /** The same as {@link #getAnalytics()}. */
    public FirebaseAnalytics getFirebaseAnalytics() {
        return getAnalytics();
    }

    // ---- network ----

    public NetworkMonitor getNetworkManager() {
        return networkManager;
    }

    public NetworkStats getNetworkStats() {
        return NetworkStats.INSTANCE;
    }

    public FlapClient getFlapClient() {
        return flapClient;
    }

    /** The same client as {@link #getFlapClient()}, as some screens name it. */
    public FlapClient getApiClient() {
        return flapClient;
    }

    /** The same client as {@link #getFlapClient()}, as the home screen names it. */
    public FlapClient api() {
        return flapClient;
    }

    /** An Rx transformer that logs the failures of a request under the label. */
    public <T> Observable.Transformer<T, T> reportErrors(final String label) {
        return source -> source.doOnError(e -> log.warn("%s failed: %s", label, String.valueOf(e.getMessage())));
    }

    // ---- device ----

    /** A tablet: smallest width of 600dp or more. */
    public boolean isTablet() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public boolean isPhone() {
        return !isTablet();
    }

    public boolean isUsLocale() {
        return "US".equalsIgnoreCase(Locale.getDefault().getCountry());
    }

    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Phones get the home carousel, tablets the table of contents. */
    public RootScreenStyle getRootScreenStyle() {
        return isTablet() ? RootScreenStyle.TOC : RootScreenStyle.HOME_CAROUSEL;
    }

    public void checkDeviceCapabilities() {
        isDeviceCompatible = screenLargeEnough && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** The app's text typeface. */
    public Typeface getTypeface() {
        if (typeface == null) {
            typeface = Typeface.create("sans-serif", Typeface.NORMAL);
        }
        return typeface;
    }

    private final Map<String, Typeface> typefaces = new HashMap<>();

    private Typeface family(String family, int style) {
        String key = family + "/" + style;
        synchronized (typefaces) {
            Typeface face = typefaces.get(key);
            if (face == null) {
                face = Typeface.create(family, style);
                typefaces.put(key, face);
            }
            return face;
        }
    }

    /** The same as {@link #getTypeface()}. */
    public Typeface defaultTypeface() {
        return getTypeface();
    }

    public Typeface mediumTypeface() {
        return family("sans-serif-medium", Typeface.NORMAL);
    }

    public Typeface mediumCondensedTypeface() {
        return family("sans-serif-condensed", Typeface.BOLD);
    }

    public Typeface boldTypeface() {
        return family("sans-serif", Typeface.BOLD);
    }

    public Typeface boldSerifTypeface() {
        return family("serif", Typeface.BOLD);
    }

    public Typeface blackTypeface() {
        return family("sans-serif-black", Typeface.NORMAL);
    }

    public Typeface lightTypeface() {
        return family("sans-serif-light", Typeface.NORMAL);
    }

    public Typeface serifTypeface() {
        return family("serif", Typeface.NORMAL);
    }

    /** The item action bar lies over full-bleed items (phones), rather than above them. */
    public boolean isTranslucentActionBar() {
        return prefs.getBoolean("pref_key_translucent_action_bar", isPhone());
    }

    /** Experiments kept off for this install (debug setting). */
    public boolean isRestricted() {
        return restricted;
    }

    public boolean hasDisabledExperiments() {
        return !experimentsEnabled || prefs.getBoolean("disable_experiments", false);
    }

    public boolean isScrubberEnabled() {
        return prefs.getBoolean("pref_key_show_scrubber", isTablet());
    }

    public boolean isStoryboardEnabled() {
        return prefs.getBoolean("pref_key_enable_storyboards", true);
    }

    public boolean isActionBarEnabled() {
        return prefs.getBoolean("pref_key_show_item_action_bar", true);
    }

    public boolean shouldAnimateTransitions() {
        return !prefs.getBoolean("pref_key_reduce_motion", false);
    }

    /** The UI is blocked while the signed-in user is being replaced. */
    public boolean isUiBlocked() {
        return uiBlocked;
    }

    public List<SectionPageTemplate> getPageTemplates() {
        return PageTemplates.all;
    }

    public ClientConfig getConfig() {
        return config;
    }

    public ContentBrandSafety getBrandSafety() {
        return brandSafety;
    }

    // ---- navigation state ----

    public String getStartupSource() {
        return startupSource;
    }

    public void setStartupSource(String source) {
        startupSource = source;
    }

    public String getNavFrom() {
        return navFrom;
    }

    public void setNavFrom(String navFrom) {
        this.navFrom = navFrom;
    }

    /** The newest resumed activity of the app (else the newest alive one), or null. */
    public Activity getCurrentActivity() {
        return FlipboardActivity.current();
    }

    public Section getCurrentSection() {
        return currentSection;
    }

    public FeedItem getCurrentItem() {
        return currentItem;
    }

    public void setCurrentSectionAndItem(Section section, FeedItem item) {
        currentSection = section;
        currentItem = item;
        navigationState.lastSectionId = section != null ? section.getRemoteId() : null;
        navigationState.lastItemId = item != null ? item.getId() : null;
        navigationState.lastItemSourceUrl = item != null ? item.sourceURL : null;
    }

    public NavigationState getNavigationState() {
        return navigationState;
    }

    public DebugInfo getDebugInfo() {
        return debugInfo;
    }

    public Set<FirstRunSection> getSelectedFirstRunSections() {
        return selectedFirstRunSections;
    }

    public int getLaunchCount() {
        return prefs.getInt(LAUNCH_COUNT_KEY, 0);
    }

    public int getSessionCount() {
        return prefs.getInt(SESSION_COUNT_KEY, 0);
    }

    // ---- onboarding and sign-in state ----

    /** Set until the user has gone through onboarding. */
    public boolean getNeedsOnboarding() {
        return prefs.getBoolean(NEEDS_ONBOARDING_KEY, true);
    }

    public void setNeedsOnboarding(boolean needsOnboarding) {
        prefs.edit().putBoolean(NEEDS_ONBOARDING_KEY, needsOnboarding).apply();
    }

    /** The first launch lasts until onboarding is done. */
    public boolean isFirstLaunch() {
        return getNeedsOnboarding();
    }

    public void onOnboardingFinished() {
        FirstLaunchReminderReceiver.cancelReminder(appContext);
        setNeedsOnboarding(false);
        selectedFirstRunSections.clear();
        prefs.edit().putInt(ONBOARDING_STATE_KEY, 3).apply();
    }

    public boolean isOnboardingComplete() {
        return !getNeedsOnboarding() || prefs.getInt(ONBOARDING_STATE_KEY, 1) == 3;
    }

    /** The topic picker adds boards to a home, which exists after the first launch. */
    public boolean canShowTopicPicker() {
        return !isFirstLaunch();
    }

    public boolean isLoggedIn() {
        return user.isLoggedIn();
    }

    /** Signed in, but the server session has to be renewed by signing in again. */
    public boolean needsAccountLogin() {
        return user.isLoggedIn() && !user.hasValidSession();
    }

    /** Tells the listeners of {@link User#eventBus} about the current session user. */
    public void refreshSessionState() {
        User.eventBus.post(new UserSession(user));
    }

    // ---- threads ----

    public boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Runs on the main thread, later. */
    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    /** The same as {@link #post(Runnable)}. */
    public void postOnMainThread(Runnable runnable) {
        handler.post(runnable);
    }

    public void postDelayed(long delayMillis, Runnable runnable) {
        handler.postDelayed(runnable, delayMillis);
    }

    /** Runs on the main thread: at once when already there, else posted. */
    public void runOnMainThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /** Runs on a worker thread. */
    public void postOnBackground(Runnable runnable) {
        worker.execute(runnable);
    }

    /** Runs on the main thread once the user's data is loaded (at once when it already is). */
    public void runWhenReady(Runnable runnable) {
        if (ready) {
            runOnMainThread(runnable);
        } else {
            readyActions.add(runnable);
            if (ready && readyActions.remove(runnable)) {
                runOnMainThread(runnable);
            }
        }
    }

    private void markReady() {
        ready = true;
        List<Runnable> actions = new ArrayList<>(readyActions);
        readyActions.removeAll(actions);
        for (Runnable action : actions) {
            runOnMainThread(action);
        }
    }

    /** Runs once a web view may be created: after the first activity is up. */
    public void whenWebViewReady(Runnable runnable) {
        synchronized (webViewActions) {
            if (!webViewReady) {
                webViewActions.add(runnable);
                return;
            }
        }
        runOnMainThread(runnable);
    }

    private void setWebViewReady() {
        List<Runnable> actions;
        synchronized (webViewActions) {
            if (webViewReady) {
                return;
            }
            webViewReady = true;
            actions = new ArrayList<>(webViewActions);
            webViewActions.clear();
        }
        for (Runnable action : actions) {
            runOnMainThread(action);
        }
    }

    // ---- observers ----

    public Notifier<FlipboardManager, SectionsAndAccountMessage> getSectionsAndAccountNotifier() {
        return sectionsAndAccountNotifier;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void addObserver(NotificationObserver observer) {
        sectionsAndAccountNotifier.addObserver(observer);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void removeObserver(NotificationObserver observer) {
        sectionsAndAccountNotifier.removeObserver(observer);
    }

    // ---- remote files and services ----

    public File getStaticFilesDir() {
        File dir = new File(appContext.getFilesDir(), "static");
        dir.mkdirs();
        return dir;
    }

    /** The watched remote file of that name (a static file or a URL), created on first use. */
    public WatchedFile getCachedFile(String name) {
        synchronized (cachedFiles) {
            WatchedFile file = cachedFiles.get(name);
            if (file == null) {
                file = new WatchedFile(name);
                cachedFiles.put(name, file);
            }
            return file;
        }
    }

    /** Watches the remote file: the listener gets its content now (when cached) and on change. */
    public WatchedFile loadWatchedFile(String name, WatchedFile.Listener listener) {
        WatchedFile file = getCachedFile(name);
        file.addListener(listener);
        file.checkForUpdates();
        return file;
    }

    /** The service with that id, from the services file. */
    public ConfigService getConfigService(String serviceId) {
        return serviceId != null ? ServiceRegistry.INSTANCE.getServicesById().get(serviceId) : null;
    }

    /** A section whose content comes from a third-party service account ("service/..."). */
    public boolean isServiceSection(String remoteId) {
        if (remoteId == null) {
            return false;
        }
        int slash = remoteId.indexOf('/');
        String service = slash > 0 ? remoteId.substring(0, slash) : remoteId;
        return !"flipboard".equals(service) && !"auth".equals(service) && getConfigService(service) != null;
    }

    /** Server-provided strings by key. */
    public Map<String, String> getDynamicStrings() {
        return dynamicStrings;
    }

    /** Keeps the translated strings of the remote strings file. */
    public class DynamicStringsCallback implements WatchedFile.Listener {
        @Override
        @SuppressWarnings("unchecked")
        public void onContent(String path, byte[] bytes, boolean notModified) {
            if (notModified && !dynamicStrings.isEmpty()) {
                return;
            }
            Map<String, Object> strings = JsonParser.fromJson(bytes, Map.class);
            if (strings != null) {
                Map<String, String> values = new LinkedHashMap<>();
                for (Map.Entry<String, Object> entry : strings.entrySet()) {
                    values.put(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : "");
                }
                dynamicStrings = values;
            }
        }

        @Override
        public void onFailure(String message) {
            log.warn("dynamic strings: %s", message);
        }

        @Override
        public void onServiceDown(String message) {
            log.warn("dynamic strings: service down %s", String.valueOf(message));
        }
    }

    // ---- content API helpers ----

    /** Receives the social activity of one requested id. */
    public interface CommentaryCallback {
        void onCommentary(CommentaryResult.Item result);
    }

    /** The social activity (with the profile metrics) of the ids, delivered on a worker thread. */
    public void getCommentary(List<String> ids, final CommentaryCallback callback) {
        flapClient.getApi().getCommentary(ids)
                .subscribeOn(Schedulers.io())
                .subscribe(result -> {
                    if (result != null && result.items != null) {
                        for (CommentaryResult.Item item : result.items) {
                            callback.onCommentary(item);
                        }
                    }
                }, e -> log.warn("commentary failed: %s", String.valueOf(e.getMessage())));
    }

    /** Saves the profile fields on the server, then in the flipboard account. */
    public Observable<FlipboardBaseResponse> updateUserProfile(final String fullName, final String avatar, final String bio, String username) {
        return flapClient.getApi().updateProfile(fullName, avatar, bio, username)
                .subscribeOn(Schedulers.io())
                .doOnNext(response -> {
                    if (response != null && response.getSuccess()) {
                        Account account = user.flipboardAccount();
                        if (account != null) {
                            if (fullName != null) {
                                account.updateName(fullName);
                            }
                            account.updateAvatar(avatar);
                            account.getUserService().setDescription(bio);
                            saveAccounts();
                        }
                        sectionsAndAccountNotifier.post(SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_UPDATED, user);
                    }
                });
    }

    /** New items of a notifications section: counts those newer than the last read time as unread. */
    public void handleNewNotifications(Section section, List<FeedItem> newItems) {
        if (newItems == null || newItems.isEmpty()) {
            return;
        }
        int unread = 0;
        for (FeedItem item : newItems) {
            if (item.dateCreated * 1000 > section.getLastReadTime()) {
                unread++;
            }
        }
        section.setUnreadCount(unread);
        user.updateUnreadState();
    }

    /** Whether the content service can be reached now. */
    public ServiceStatus getStatus() {
        return new ServiceStatus(networkManager.isNetworkAvailable());
    }

    /** Removes the app's shown notifications of the type (tagged with it). */
    public void dismissNotificationType(String type) {
        NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(type, 0);
            nm.cancel(type.hashCode());
        }
    }

    /** The user's profile data (magazines) cache. */
    public UserDataCache getProfile() {
        return UserDataCache.INSTANCE;
    }

    // ---- user and accounts ----

    public User getUser() {
        return user;
    }

    /** Replaces the signed-in user (loading its stored data, remembering it for the next start); the session listeners are told. */
    public void setUser(User user) {
        if (!user.isLoaded()) {
            user.load(null);
        }
        this.user = user;
        prefs.edit().putString(USER_UID_KEY, user.uid).apply();
        User.eventBus.post(new UserSession(user));
    }

    private User loadUser() {
        String uid = prefs.getString(USER_UID_KEY, User.ANONYMOUS_UID);
        User loaded = new User(uid);
        loaded.load(this::markReady);
        return loaded;
    }

    /** Saves the user's accounts to the database. */
    public void saveAccounts() {
        user.saveAccounts();
    }

    /** Saves the user's state to the database. */
    public void saveUserState() {
        user.saveChanges();
    }

    /** The server reset the user: starts over as a fresh anonymous user. */
    public void resetUser() {
        log.warn("resetting user %s", user.uid);
        resetUserData();
    }

    /** Drops the signed-in user's data and starts over as an anonymous user. */
    public void resetUserData() {
        uiBlocked = true;
        try {
            user.deleteData();
            prefs.edit().remove(USER_UID_KEY).apply();
            setUser(new User(User.ANONYMOUS_UID));
            FavoritesRepository.clear();
            FeedItemCache.INSTANCE.clear();
        } finally {
            uiBlocked = false;
        }
    }

    /** Reloads the services file, so that the next use has it afresh. */
    public void resetServices() {
        WatchedFile services = getCachedFile("services.json");
        services.markStale();
        ServiceRegistry.INSTANCE.onServicesChanged(services);
    }

    /** Called when the user signs out: forgets the sign-in and the profile data. */
    public static void onLogout() {
        FlipboardManager manager = getInstance();
        manager.prefs.edit().remove(SIGNED_IN_KEY).apply();
        UserDataCache.INSTANCE.clear();
    }

    /** Signs out and returns to the launch screen. */
    public void signOut(Activity activity) {
        onLogout();
        resetUserData();
        resetServices();
        UserEventBus.getInstance().post(new UserStateEvent(false));
        activity.startActivity(flipboard.activities.LaunchActivity.createIntent(activity, "sign_out"));
        activity.finish();
    }

    /** Installs the signed-in user of a login answer and remembers it. */
    public User installUser(UserInfo info) {
        User newUser = new User(String.valueOf(info.getUserid()));
        newUser.updateServices(info.getMyServices(), info.getMyReadLaterServices());
        newUser.setMagazines(info.getMagazines());
        setUser(newUser);
        newUser.fetchState();
        prefs.edit().putBoolean(SIGNED_IN_KEY, true).apply();
        FirstLaunchReminderReceiver.cancelReminder(appContext);
        ExperimentManager.setServerExperiments(info.getExperiments());
        UserEventBus.getInstance().post(new UserStateEvent(true));
        return newUser;
    }

    /** Passes the answer of a login to the observer as a {@link LoginMessage}, on the main thread. */
    public static class FlapLoginCallback {
        private final FlipboardManager manager;
        private final NotificationObserver<FlipboardManager, LoginMessage, Object> observer;

        public FlapLoginCallback(FlipboardManager manager, NotificationObserver<FlipboardManager, LoginMessage, Object> observer) {
            this.manager = manager;
            this.observer = observer;
        }

        public void succeeded(final UserInfo info) {
            manager.post(() -> {
                manager.installUser(info);
                manager.sectionsAndAccountNotifier.post(SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_UPDATED, info);
                observer.onNotification(manager, LoginMessage.SUCCEEDED, info);
            });
        }

        public void failed(final LoginMessage message, final String extra) {
            manager.post(() -> observer.onNotification(manager, message, extra != null ? extra : ""));
        }
    }

    /** Passes the end of a user state sync to the observer, on the main thread. */
    public static class ManagerSyncCallback implements User.SyncListener {
        private final FlipboardManager manager;
        private final NotificationObserver<Object, Object, Object> observer;

        public ManagerSyncCallback(FlipboardManager manager, NotificationObserver<Object, Object, Object> observer) {
            this.manager = manager;
            this.observer = observer;
        }

        @Override
        public void onSyncFinished(final User user, final boolean success) {
            manager.post(() -> observer.onNotification(manager, success ? LoginMessage.SUCCEEDED : LoginMessage.FAILED, user));
        }
    }

    /** Serializes with the app's Gson (the model types registered in JsonParser). */
    public static class FlipboardJsonSerializer implements JsonSerializer {
        @Override
        public String toJson(Object value) {
            return JsonParser.toJson(value);
        }

        @Override
        public Object fromJson(String json, Type type) {
            return JsonParser.fromJson(json, type);
        }
    }

    public enum RootScreenStyle {
        HOME_CAROUSEL, TOC
    }

    public enum SectionsAndAccountMessage {
        SECTIONS_CHANGED, ACCOUNT_ADDED, ACCOUNT_REMOVED, FLIPBOARD_ACCOUNT_CREATED, FLIPBOARD_ACCOUNT_UPDATED
    }

    public enum LoginMessage {
        SUCCEEDED, FAILED, WRONG_CREDENTIALS, ACCOUNT_DISABLED, MAINTENANCE, OFFLINE
    }

    /** Where the user was last; read by the crash report. */
    public static class NavigationState {
        public volatile String lastSectionId;
        public volatile String lastItemId;
        public volatile String lastItemSourceUrl;
        public volatile String lastEnteredScreen;
    }

    /** The latest state saves and restores (at most 50), for crash reports. */
    public static class DebugInfo {
        public final List<String> breadcrumbs = Collections.synchronizedList(new ArrayList<String>() {
            @Override
            public boolean add(String s) {
                if (size() >= 50) {
                    remove(0);
                }
                return super.add(s);
            }
        });
    }

    /** How sections page: the flip mode setting (see {@link FlipModes}). */
    public class ClientConfig {
        public String getFlipMode() {
            return prefs.getString(FlipModes.PREF_KEY, FlipModes.AUTO_LOAD_MORE);
        }
    }

    /** Items kept out of franchise groups: those the user flagged or whose source is muted. */
    public class ContentBrandSafety {
        public boolean isBrandUnsafe(FeedItem item) {
            return user.isItemMuted(item) || user.isItemFlagged(item);
        }
    }

    /** Whether the content service is reachable. */
    public static class ServiceStatus {
        private final boolean available;

        public ServiceStatus(boolean available) {
            this.available = available;
        }

        public boolean isAvailable() {
            return available;
        }
    }

    /** Follows the activities: the resumed one, the session count and when web views may start. */
    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        private int started;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            setWebViewReady();
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (started++ == 0) {
                prefs.edit().putInt(SESSION_COUNT_KEY, getSessionCount() + 1).apply();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            navigationState.lastEnteredScreen = activity.getClass().getSimpleName();
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            started = Math.max(0, started - 1);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    // ---- versions ----

    /** The app's version name, e.g. "4.2.1"; "0" before the manager exists. */
    public static String versionName() {
        if (instance == null) {
            return "0";
        }
        Context context = instance.appContext;
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "0";
        } catch (Exception e) {
            return "0";
        }
    }

    @SuppressWarnings("deprecation")
    public static long getBuildNumber() {
        if (instance == null) {
            return 0;
        }
        Context context = instance.appContext;
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A version name as one comparable number: each of up to four dot-separated parts takes three
     * decimal digits ("4.2.1" is 4002001000). A part ends at its first non-digit; null is 0.
     */
    public static long parseVersion(String version) {
        if (version == null) {
            return 0;
        }
        String[] parts = version.split("\\.");
        long result = 0;
        for (int i = 0; i < 4; i++) {
            long part = 0;
            if (i < parts.length) {
                String p = parts[i];
                int digits = 0;
                while (digits < p.length() && digits < 3 && Character.isDigit(p.charAt(digits))) {
                    digits++;
                }
                if (digits > 0) {
                    part = Long.parseLong(p.substring(0, digits));
                }
            }
            result = result * 1000 + part;
        }
        return result;
    }

    /** How long a downloaded remote file stays fresh: one hour, unless a debug setting says otherwise. */
    public static long getStaticFileMaxAge() {
        long defaultAge = 60 * 60 * 1000L;
        return instance != null ? instance.prefs.getLong("static_file_max_age", defaultAge) : defaultAge;
    }
}
