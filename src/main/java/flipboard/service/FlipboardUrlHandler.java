package flipboard.service;

import android.app.Activity;
import android.app.Notification;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.ComposeLoginCallback;
import flipboard.activities.DetailActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.activities.ShareActivity;
import flipboard.app.CoreInitializer;
import flipboard.core.R;
import flipboard.create_magazine.CreateCustomMagazineActivity;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.search.SearchPhoneActivity;
import flipboard.gui.section.SectionNavigator;
import flipboard.gui.section.header.ConfirmEmailHeaderView;
import flipboard.home.TabletTocActivity;
import flipboard.model.LengthenURLResponse;
import flipboard.notifications.NotificationHelper;
import flipboard.remoteservice.RemoteService;
import flipboard.toolbox.Format;
import flipboard.toolbox.messaging.EmptySubscriber;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.AccountHelper;
import flipboard.util.ActivityUtils;
import flipboard.util.Log;
import flipboard.util.LengthenedUrlHelper;
import flipboard.toolbox.Codec;
import flipboard.toolbox.IdUtil;
import flipboard.gui.DialogUtil;
import kotlin.jvm.functions.Function1;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Entry activity that routes incoming URLs and notification taps.
 */
public class FlipboardUrlHandler extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Recorded before super.onCreate, naming this class as the launcher activity so the
        // startup trace timing includes this trampoline.
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.service.FlipboardUrlHandler");
        super.onCreate(savedInstanceState);
        // Runs before any FlipboardManager access below, since every branch of the routing reads
        // the shared manager and user.
        CoreInitializer.initialize(this);
        Intent intent = getIntent();

        // Read here and passed through to the section launch intent only; handleUrl's public
        // callers always pass false.
        boolean openedFromSeneca = getIntent().getBooleanExtra("opened_from_seneca", false);

        Uri uri = intent.getData();

        // The origin is chosen by first match: a notification usage bundle, then an sstream
        // scheme, then a "from" query parameter, then utm_source=email, then the
        // flipboard_nav_from extra or "external_link". For example, ?from=widget&utm_source=email
        // yields "widget" with nav-from "flipboard_data_lib".
        String from;
        Bundle extraNotificationUsage = intent.getBundleExtra("extra_notification_usage");
        if (extraNotificationUsage != null) {
            UsageEvent event = UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message);
            event.set(UsageEvent.CommonEventData.method, "clicked");
            // Every key from the notification bundle is copied onto the event, so fields the
            // notification supplied reach the report without this code listing them.
            for (String key : extraNotificationUsage.keySet()) {
                event.set(key, extraNotificationUsage.get(key));
            }
            // Time spent is reported only when the bundle carries a positive receive time;
            // received at 1000 ms and clicked at 4000 ms gives 3000.
            long timeReceived = extraNotificationUsage.getLong("timeReceived", 0);
            if (timeReceived > 0) {
                long timeSpent = System.currentTimeMillis() - timeReceived;
                event.set(UsageEvent.CommonEventData.time_spent, timeSpent);
            }
            event.submit();

            from = "pushNotification";
            FlipboardManager.getInstance().setNavFrom("push_notification");
            // A missing notification id falls back to -1.
            NotificationHelper.dismissNotification(this, intent.getIntExtra("extra_notification_id", -1));
        } else if (uri != null && uri.getScheme() != null && uri.getScheme().equals("sstream")) {
            from = "sstream";
            FlipboardManager.getInstance().setNavFrom("sstream");
        } else if (uri != null && uri.getQueryParameter("from") != null) {
            from = uri.getQueryParameter("from");
            FlipboardManager.getInstance().setNavFrom("flipboard_data_lib");
        } else if (uri != null && "email".equals(uri.getQueryParameter("utm_source"))) {
            from = "email";
            FlipboardManager.getInstance().setNavFrom("email");
        } else {
            from = intent.getStringExtra("flipboard_nav_from");
            if (from == null) {
                from = "external_link";
            }
            FlipboardManager.getInstance().setNavFrom(from);
        }

        // Any URL the router declines, including a null or unknown one, still lands the user on
        // the launch screen, cleared to the top of the task.
        if (!handleUrlWithFlags(this, uri, from, intent, openedFromSeneca)) {
            Intent flipIntent = LaunchActivity.createIntent(this, from);
            flipIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(flipIntent);
        }

        // Always finishes, whether or not the URL was handled, so this activity never stays on the
        // back stack.
        finish();
    }

    /**
     * Attempt to handle a URL.
     *
     * @param uri     The URI to be handled.
     * @param from    How we navigated from the origin activity to this destination
     * @param intent  may be {@code null} if not called from an intent
     * @return {@code true} if the URL was a Flipboard URL that we handled. {@code false} if the url was not handled.
     */
    public static boolean handleUrl(Context context, Uri uri, final String from, final Intent intent) {
        // Public entry for callers outside this activity; it never sets the opened_from_seneca
        // flag.
        return handleUrlWithFlags(context, uri, from, intent, false);
    }

    private static boolean handleUrlWithFlags(final Context context, Uri uri, final String from, final Intent intent, boolean openedFromSeneca) {
        while (uri == null || uri.isHierarchical()) {

            if (uri != null) {
                FlipboardManager.getInstance().lastUrl = uri.toString();
            }
            Log.log(Log.Level.DEBUG, "Handle url, app user id is %s, url is %s", Log.obscure(5, FlipboardManager.getInstance().getUser().uid), uri);

            // These intent actions are checked before the URI is looked at, so they win even when
            // the intent also carries data.
            if (intent != null) {
                String action = intent.getAction();
                if ("com.google.android.gms.actions.SEARCH_ACTION".equals(action)) {
                    // On first launch no search opens; the toast explains the action needs the app
                    // set up, and the existing launch screen is reused via CLEAR_TOP and
                    // SINGLE_TOP.
                    if (!FlipboardManager.getInstance().isFirstLaunch()) {
                        SearchPhoneActivity.start(context, intent.getStringExtra(SearchManager.QUERY));
                    } else {
                        DialogUtil.makeText(context, Format.format(context.getString(
                                R.string.login_alert_generic_action_msg),
                                context.getString(R.string.flipboard_app_title)),
                                Toast.LENGTH_SHORT).show();
                        Intent homeIntent = new Intent(context, LaunchActivity.class);
                        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        homeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        context.startActivity(homeIntent);
                    }
                    return true;
                } else if ("android.intent.action.MANAGE_NETWORK_USAGE".equals(action)) {
                    ActivityUtils.openPreferences(context, 0, "pref_reduce_data");
                    return true;
                } else if (Intent.ACTION_MAIN.equals(action) && intent.hasCategory(Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES)) {
                    ActivityUtils.openPreferences(context, 1, null);
                    return true;
                }
            }
            // A null URI, or one without a host, is treated as "open the app": the launch screen
            // starts, and the notifications view opens on top unless an email confirmation is
            // being passed along.
            final String host = (uri == null) ? null : uri.getHost();
            if (uri == null || host == null || host.length() == 0) {
                Intent launchIntent = LaunchActivity.createIntent(context, from);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                boolean confirm = false;
                if (uri != null) {
                    // Only a non-empty confirmedEmailAddress counts; it is forwarded to the launch
                    // screen and suppresses the posted notifications screen below.
                    confirm = !IdUtil.isEmpty(uri.getQueryParameter("confirmedEmailAddress"));
                }

                if (confirm) {
                    launchIntent.putExtra("confirmedEmailAddress", uri.getQueryParameter("confirmedEmailAddress"));
                }

                context.startActivity(launchIntent);

                // The follow-up needs an Activity to start from, so a plain Context only gets the
                // launch screen.
                if (!confirm && (context instanceof Activity)) {
                    final Activity hostActivity = (Activity) context;
                    // Posted through the manager so it runs after the launch intent above has been
                    // started; it also refreshes the user's current section without forcing.
                    FlipboardManager.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            Section section = FlipboardManager.getInstance().getUser().getCurrentSection();
                            if (section != null) {
                                FeedUpdater.refreshSection(section, false);
                            }

                            // Tablets open the table of contents on its notifications action,
                            // phones open the home carousel on its notifications target.
                            Intent intent = FlipboardManager.getInstance().isTablet()
                                    ? TabletTocActivity.Companion.createIntent(hostActivity, TabletTocActivity.Action.OPEN_NOTIFICATIONS)
                                    : HomeCarouselActivity.createIntent(hostActivity, from,
                                            new HomeCarouselActivity.NavTarget.NotificationsTarget());
                            hostActivity.startActivity(intent);
                        }
                    });
                }

                return true;
            }

            // Story items from the sstream source open the item in its section. The item URL is
            // the last path segment, "source" is the section the link came from, and
            // "item_section_id" (falling back to "source") is the section the item lives in.
            // Unknown sections are created and added to the user first.
            if (uri.getScheme().equals("sstream") && uri.getHost() != null && uri.getHost().equals("storyitem")) {
                Log.log(Log.Level.DEBUG, "Handle url from sstream/fliplib: %s", uri.toString());
                String sstreamItemUrl = uri.getLastPathSegment();
                String sectionId = uri.getQueryParameter("source");
                String originSectionId = uri.getQueryParameter("item_section_id");
                if (originSectionId == null) {
                    originSectionId = sectionId;
                }

                Section section = FlipboardManager.getInstance().getUser().getSectionById(originSectionId);
                if (section == null) {
                    String sourceDomain = uri.getQueryParameter("imageURL");
                    String personaPublicValue = uri.getQueryParameter("private");
                    boolean personaPrivate = "true".equals(personaPublicValue);
                    section = new Section(originSectionId, null, uri.getQueryParameter("title"), "twitter", sourceDomain, personaPrivate);
                    FlipboardManager.getInstance().getUser().addSection(section);
                }
                // All three extras are set on this intent, so the section refetches and knows it
                // was opened from sstream by this handler.
                Intent sstreamIntent = ActivityUtils.openSectionIntent(context, sstreamItemUrl, originSectionId, false, from);
                sstreamIntent.putExtra("section_fetch_new", true);
                sstreamIntent.putExtra("extra_launched_by_sstream", true);
                sstreamIntent.putExtra("launched_by_flipboard_activity", true);
                // When the item's own section differs from the source, the source id and a button
                // title are passed too, and the source section is created if the user lacks it.
                if (!originSectionId.equals(sectionId)) {
                    sstreamIntent.putExtra("extra_origin_section_id", sectionId);

                    // The item belongs to another section: pass its title and make sure that section exists
                    String sectionTitle = uri.getQueryParameter("section_title");
                    String providerTitle = uri.getQueryParameter("title");
                    if (providerTitle != null) {
                        sstreamIntent.putExtra("extra_flipboard_button_title", providerTitle);
                    }
                    // The title falls back in order: section_title, then title, then the content
                    // guide string. With only title=News given, the created section is called
                    // "News".
                    String finalTitle;
                    if (sectionTitle == null) {
                        if (providerTitle != null) {
                            finalTitle = providerTitle;
                        } else {
                            finalTitle = context.getString(R.string.content_guide_title);
                        }
                    } else {
                        finalTitle = sectionTitle;
                    }

                    section = FlipboardManager.getInstance().getUser().getSectionById(sectionId);
                    if (section == null) {
                        String sourceDomain = uri.getQueryParameter("imageURL");
                        String personaPublicValue = uri.getQueryParameter("private");
                        boolean personaPrivate = "true".equals(personaPublicValue);
                        section = new Section(sectionId, null, finalTitle, "flipboard", sourceDomain, personaPrivate);
                        FlipboardManager.getInstance().getUser().addSection(section);
                    }
                }

                context.startActivity(sstreamIntent);
                FlipboardManager.getInstance().setNavFrom("sstream");
                return true;
            }

            String path;
            // Any host ending in flipboard.com is handled here. Account hosts return false so the
            // link is left to the fallback, share paths open ShareActivity with the "url"
            // parameter, and any other path except the email-campaign prefixes is resolved as a
            // section by its full encoded URL.
            if (host != null && host.endsWith("flipboard.com")) {
                path = uri.getPath();
                if (host.startsWith("accounts")) {
                    return false;
                } else if (path.startsWith(context.getString(R.string.share_link_path_prefix))) {
                    String articleUrl = uri.getQueryParameter("url");
                    Intent flipIntent = new Intent(context, ShareActivity.class);
                    flipIntent.putExtra(Intent.EXTRA_TEXT, articleUrl);
                    flipIntent.putExtra("flipboard.extra.navigating.from", "detail");
                    context.startActivity(flipIntent);
                    return true;
                } else if (path.startsWith(context.getString(R.string.email_campaign_path_prefix)) || path.startsWith(context.getString(R.string.flemail_campaign_path_prefix))) {
                    if (uri.getQueryParameter("section_url") != null) {
                        String urlArticle = uri.getQueryParameter("section_url");
                        Log.getLog("urlhandler").debug("section_url: %s", urlArticle);
                        String weeklyEmail = uri.getQueryParameter("utm_medium");
                        String part = uri.getQueryParameter("part");
                        String position = uri.getQueryParameter("position");
                        String subPart = uri.getQueryParameter("sub_part");
                        // Joins the present parts with "/": part=a, position=3, sub_part=b gives
                        // "a/3/b"; position=3 alone gives "/3".
                        StringBuilder targetID = new StringBuilder();
                        if (part != null) {
                            targetID.append(part);
                        }
                        if (position != null) {
                            targetID.append("/").append(position);
                        }
                        if (subPart != null) {
                            targetID.append("/").append(subPart);
                        }
                        UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.email, UsageEvent.ProductType.notification)
                                .set(UsageEvent.CommonEventData.type, weeklyEmail)
                                .set(UsageEvent.CommonEventData.target_id, targetID.toString())
                                .set(UsageEvent.CommonEventData.url, urlArticle)
                                .set(UsageEvent.CommonEventData.method, UsageEvent.EventCategory.app)
                                .submit();
                        if (urlArticle.startsWith("flipboard://")) {
                            uri = Uri.parse(urlArticle);
                            continue;
                        }
                    }
                } else {
                    SectionNavigator.forSectionIdParams("resolve/flipboard/url/" + Codec.encode(uri.toString()))
                            .openSectionInline(context, from);
                    return true;
                }
            }

            // Returns true at once while the lengthen request runs on the IO scheduler; the result
            // is handled later on the main thread, so the caller cannot learn whether the target
            // could be opened.
            if (host != null && host.equalsIgnoreCase("flip.it")) { // Expand a flip.it URL and open what it points to, if possible
                String linkURL = uri.toString();
                FlipboardManager.getInstance().getFlapClient().getApi()
                        .lengthenUrl(linkURL)
                        .subscribeOn(Schedulers.io())
                        .compose(FlipboardManager.getInstance().<LengthenURLResponse>reportErrors("lengthen url"))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new EmptySubscriber<LengthenURLResponse>() {
                            @Override
                            public void onNext(LengthenURLResponse response) {
                                // An invalid response goes through onError, so both a failed
                                // request and an unusable result show the same error dialog.
                                if (LengthenedUrlHelper.isValidResponse(response)) {
                                    LengthenURLResponse.Result result = response.result;
                                    LengthenedUrlHelper.openLengthenedUrl(context, result, from, intent);
                                } else {
                                    onError(new RuntimeException());
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                DialogUtil dialogUtil = new DialogUtil(context);
                                dialogUtil.setText(R.string.compose_url_shorten_error);
                                dialogUtil.show();
                            }
                        });
                return true;
            }

            if (!"flipboard".equalsIgnoreCase(uri.getScheme())) {
                Log.main.warn("not a flipboard:// scheme; %s", uri);
                return false;
            }

            String command = uri.getHost();

            // Lower-casing makes commands case-insensitive, so showSection and SHOWSECTION reach
            // the same case.
            switch (command.toLowerCase()) {
                case "addsection": {
                    return addSection(context, uri);
                }
                case "openurl": {
                    String url = uri.getQueryParameter("url");
                    // Opens the "url" parameter with a generic view intent, leaving the choice of
                    // handler to the system.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                case "showverifyemail": {
                    ConfirmEmailHeaderView.reset();
                    // Several commands here cast the context to Activity, so they expect to be
                    // called from an activity; the cast fails for a plain context.
                    ActivityUtils.openAccountPage((Activity) context, from);
                    return true;
                }
                case "showtoc": {
                    ActivityUtils.openTableOfContents((Activity) context, from);
                    return true;
                }
                case "showhomefeed": {
                    ActivityUtils.openHomeFeed(context, from);
                    return true;
                }
                case "showsearch": {
                    SearchPhoneActivity.start(context, uri.getQueryParameter("term"));
                    return true;
                }
                case "showcontentguide": {
                    Activity activity = (Activity) context;
                    activity.startActivity(GenericFragmentActivity.createIntent(activity, null, GenericFragmentActivity.TYPE_CONTENT_GUIDE, from));
                    activity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.stay);
                    return true;
                }
                case "showsignin": {
                    // A sign-in link without a service is declined, so onCreate falls back to the
                    // launch screen.
                    String service = uri.getQueryParameter("service");
                    if (service == null) {
                        Log.main.warn("No service launching sign in activity: uri=%s", uri);
                        return false;
                    }
                    boolean subscribe = "true".equalsIgnoreCase(uri.getQueryParameter("subscribe"));

                    Intent loginIntent = new Intent(context, ServiceLoginActivity.class);
                    loginIntent.putExtra("service", service);
                    String loginFrom = uri.getQueryParameter("from");
                    if (loginFrom == null) {
                        // Usage reporting gets the link's own "from" value when present, else this
                        // fixed origin.
                        loginFrom = "usageSocialLoginOriginUrl";
                    }
                    loginIntent.putExtra("extra_usage_login_opened_from", loginFrom);

                    if (subscribe) {
                        loginIntent.putExtra("subscribe", subscribe);
                    }

                    // Close the reader when sign-in was started from the end of an article
                    if ("nytimes".equalsIgnoreCase(service)
                            && "flipmagEndOfArticleHTML".equalsIgnoreCase(uri.getQueryParameter("from"))) {
                        // The finish only applies when the current context is the article reader
                        // itself.
                        if (context instanceof DetailActivity) {
                            ((Activity) context).finish();
                        }
                    }

                    String token = uri.getQueryParameter("token");
                    if (token != null) {
                        loginIntent.putExtra("extra_query_parameter_token", token);
                    }

                    context.startActivity(loginIntent);
                    return true;
                }

                case "showsignup": {
                    // During first launch before onboarding the user is sent home instead;
                    // afterwards, a signed-out user gets the login screen with a fixed
                    // push-notification origin and a signed-in user returns to the launch screen.
                    if (FlipboardManager.getInstance().isFirstLaunch() && !FlipboardManager.getInstance().isOnboardingComplete()) {
                        Intent homeIntent = ActivityUtils.createHomeIntent(context);
                        homeIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        context.startActivity(homeIntent);
                    } else {
                        if (!AccountHelper.isSignedIn()) {
                            AccountLoginActivity.start(context, "push_notification", new ComposeLoginCallback(null));
                        } else {
                            Intent homeIntent = LaunchActivity.createIntent(context, from);
                            // setFlags replaces any flags on the launch intent before CLEAR_TOP is
                            // added.
                            homeIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(homeIntent);
                        }
                    }
                    return true;
                }
                case "showprofile": {
                    // On first launch the profile is skipped and the home screen is brought
                    // forward.
                    if (FlipboardManager.getInstance().isFirstLaunch()) {
                        Intent homeIntent = ActivityUtils.createHomeIntent(context);
                        homeIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        context.startActivity(homeIntent);
                    } else {
                        ActivityUtils.openAccountPage((Activity) context, from);
                    }

                    return true;
                }
                case "showtopicpicker":
                case "showfindpassion": {
                    // Returns false when the topic picker may not be shown, which lets onCreate
                    // open the launch screen.
                    if (FlipboardManager.getInstance().canShowTopicPicker()) {
                        context.startActivity(HomeCarouselActivity.createIntent(context, from,
                                new HomeCarouselActivity.NavTarget.CreateBoardTarget()));
                        return true;
                    }
                    return false;
                }
                case "showconnectsocial": { // just opens ToC Activity
                    ActivityUtils.openTableOfContents((Activity) context, from);
                    return true;
                }
                case "showfriendfinder": {
                    // Uses the current user's uid, so it opens that user's friend finder with an
                    // "app_link" origin.
                    ActivityUtils.openFriendFinder(context, FlipboardManager.getInstance().getUser().uid, "app_link");
                    return true;
                }
                case "shownotificationsettings": {
                    // Calls openPreferences twice, with 0 and then 1, the same two arguments used
                    // by the network-usage and notification-preferences intents above.
                    ActivityUtils.openPreferences(context, 0, null);
                    ActivityUtils.openPreferences(context, 1, null);
                    return true;
                }
                case "showlibraryitem": {
                    // The result of the library lookup becomes the handled flag, so a failed open
                    // falls back in onCreate.
                    return RemoteService.openLibraryItem(context, uri.getQueryParameter("category"), uri.getQueryParameter("locale"),
                            uri.getQueryParameter("contentType"), uri.getQueryParameter("itemId"));
                }
                case "showcreategroupmagazine": {
                    String topicId = uri.getQueryParameter("rootTopicId");
                    String title = uri.getQueryParameter("title");
                    String originId = null;
                    if (intent != null) {
                        originId = intent.getStringExtra("extra_origin_section_id");
                    }
                    // Without an origin section from the intent, the home feed is opened first so
                    // the magazine screen has something under it.
                    if (originId == null) {
                        ActivityUtils.openHomeFeed(context, from);
                    }
                    CreateCustomMagazineActivity.IntentFactory.start((Activity) context,
                            CreateCustomMagazineActivity.Type.GroupMagazine, false, from,
                            HomeCarouselActivity.REQUEST_CREATE_MAGAZINE,
                            topicId, title, originId);
                    return true;
                }
                case "authorize": {
                    ActivityUtils.openUri(context, uri, "app_link");
                    return true;
                }
                case "showsection": {
                    Log.getLog("urlhandler").info("Launching section from flipboard:// link: " + uri);
                    Log.log(Log.Level.DEBUG, "Handle url open section from flipboard:// link: %s", uri);
                    path = uri.getPath();
                    // A path of "" or "/" carries no section id and is declined.
                    if (path.length() <= 1) {
                        Log.main.warn("Bad flipboard URI: uri=%s", uri);
                        return false;
                    }

                    String back = uri.getQueryParameter("back");

                    // The id is the path without its leading slash. A '?' can only appear here if
                    // it was encoded in the link; then the whole string is kept as the sub-path
                    // and the id stops before it: "/abc?x=1" gives id "abc" and sub-path
                    // "abc?x=1".
                    String id = path.substring(1, path.length());
                    String subPath = null;
                    int nextPathIndex = id.indexOf('?');
                    if (nextPathIndex != -1) {
                        subPath = id;
                        id = id.substring(0, nextPathIndex);
                    }
                    String feedType = uri.getQueryParameter("feedType");

                    // An unknown section is created and added from the URI; an intent
                    // section_title takes precedence over the title parameter.
                    Section section = FlipboardManager.getInstance().getUser().getSectionById(id);
                    if (section == null) {
                        String title = null;
                        if (intent != null) {
                            title = intent.getStringExtra("section_title");
                        }
                        if (title == null) {
                            title = uri.getQueryParameter("title");
                        }
                        String sourceDomain = uri.getQueryParameter("imageURL");
                        String personaPublicValue = uri.getQueryParameter("private");
                        boolean personaPrivate = "true".equals(personaPublicValue);

                        section = new Section(id, feedType, title, "flipboard", sourceDomain, personaPrivate);
                        FlipboardManager.getInstance().getUser().addSection(section);
                    }

                    if (subPath != null) {
                        section.subPath = subPath;
                        // A sub-path always resets the last-updated time to zero, even on a
                        // section the user already had.
                        section.setLastUpdated(0);
                    }

                    boolean isOpenedFromSamsungNativeShare = false;

                    String apiPartner = null;
                    if (intent != null) {
                        apiPartner = intent.getStringExtra("apiPartner");
                        int apiVersion = intent.getIntExtra("apiVersion", 0);

                        // With a partner extra, the partner flag is set only for the matching name
                        // with apiVersion 2, and nav-from becomes "flipboard_data_lib"; without
                        // one, an id containing "sstreamitem" sets it.
                        if (apiPartner != null) {
                            if (apiPartner.equalsIgnoreCase("samsung") && apiVersion == 2) {
                                isOpenedFromSamsungNativeShare = true;
                            }
                            FlipboardManager.getInstance().setNavFrom("flipboard_data_lib");
                        } else {
                            if (id.contains("sstreamitem")) {
                                isOpenedFromSamsungNativeShare = true;
                            }
                        }
                        Log.log(Log.Level.DEBUG, "Handle url [apiVersion: %s] [apiPartner: %s]", apiVersion, apiPartner);
                    }

                    // This query check runs only when no partner extra was read, including when
                    // intent is null.
                    if (apiPartner == null) {
                        String fromIntent = uri.getQueryParameter("from");
                        if (fromIntent != null && fromIntent.equals("samsung_my_magazine")) {
                            FlipboardManager.getInstance().setNavFrom("flipboard_data_lib");
                            isOpenedFromSamsungNativeShare = true;
                        }
                    }

                    // The back section opens first, inline, so the target section launched below
                    // sits on top of it.
                    if (back != null) {
                        SectionNavigator.forSectionIdParams(back).openSectionInline(context, "single_item_back");
                    }

                    // Copied into finals so the anonymous Function1 can capture them; it edits the
                    // launch intent before the section starts.
                    final boolean finalOpenedFromSeneca = openedFromSeneca;
                    final boolean finalIsOpenedFromSamsungNativeShare = isOpenedFromSamsungNativeShare;
                    final String finalBack = back;
                    SectionNavigator.forSection(section).launchSection(context, from, -1, new Function1() {
                        @Override
                        public Object invoke(Object o) {
                            Intent intent = (Intent) o;
                            intent.putExtra("opened_from_seneca", finalOpenedFromSeneca);
                            intent.putExtra("extra_launched_from_samsung", finalIsOpenedFromSamsungNativeShare);
                            // Set true only when a back section was opened beneath this one.
                            intent.putExtra("launched_by_flipboard_activity", finalBack != null);
                            return null;
                        }
                    });

                    // still in first launch mode: remember that a smart link opened a section
                    if (FlipboardManager.getInstance().isFirstLaunch()) {
                        Log.log(Log.Level.DEBUG, "Handle url: opened section but still in first launch mode");
                        // commit writes the flag synchronously, so the first-launch flow can read
                        // it right after this returns.
                        FlipboardManager.getInstance().getSharedPrefs().edit().putBoolean("show_firstlaunch_smartlink_message", true).commit();
                    }
                    return true;
                }
                default: {
                    return false;
                }
            }
        }
        // Reached only when the URI is opaque, since every pass through the loop either returns or
        // continues.
        return false;
    }

    /**
     * Adds the section whose ID is the URI path, if the user does not have it yet.
     *
     * @return {@code true} if the URI carried a section ID, {@code false} if not.
     */
    public static boolean addSection(Context context, Uri uri)
    {
        // Shares the path rules of showsection: "/id" yields "id", and "" or "/" is rejected.
        Log.getLog("urlhandler").info("Add section from flipboard:// link: " + uri);
        String path = uri.getPath();
        if (path.length() <= 1) {
            Log.main.warn("Bad flipboard URI: uri=%s", uri);
            return false;
        }

        String id = path.substring(1, path.length());
        Section section = FlipboardManager.getInstance().getUser().getSectionById(id);
        // An existing section is left untouched; only a new one is added, with its "from"
        // parameter or "app_link" as the origin.
        if (section == null) {
            String title = uri.getQueryParameter("title");
            String sourceDomain = uri.getQueryParameter("imageURL");
            String personaPublicValue = uri.getQueryParameter("private");
            boolean personaPrivate = "true".equals(personaPublicValue);

            section = new Section(id, null, title, "flipboard", sourceDomain, personaPrivate);
            String from = uri.getQueryParameter("from");
            FlipboardManager.getInstance().getUser().addSection(section, -1, true, true, true, from == null ? "app_link" : from, null);
        }
        // The following message shows whenever the context is a FlipboardActivity, even if the
        // section was already there.
        if (context instanceof FlipboardActivity) {
            DialogUtil.showMessage((FlipboardActivity) context, context.getResources().getString(R.string.following_title));
        }
        return true;
    }

    @Override
    protected void onResume() {
        // Marks the resume time for the same startup trace begun in onCreate, before super runs.
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.service.FlipboardUrlHandler");
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Marks the start time for the startup trace, recorded before super.onStart like the other
        // lifecycle hooks.
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.service.FlipboardUrlHandler");
        super.onStart();
    }
}
