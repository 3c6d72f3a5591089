/*
 * Decides when and where ads appear in a paged section feed. reinit resets the counters and issues
 * the first ad query. onPageLanded tracks reading progress and reports impressions or skipped ads.
 * nextAdToPlace hands out the pending ad once enough pages have passed. Queries run on the IO
 * scheduler through AdNetwork: a non-native result is held in unplacedAd until it is placed or
 * discarded, while a native result goes straight to adReadyCallback and is tracked as
 * unseenNativeAd. adSubscription marks an in-flight query, so at most one query runs per manager,
 * and placed ads are recorded in AdPageMap so later navigation can detect skipped ads.
 */
package flipboard.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.dialog.ActionDialog;
import flipboard.gui.dialog.DialogListener;
import flipboard.gui.section.GroupInfo;
import flipboard.gui.section.SectionNavigator;
import flipboard.model.Ad;
import flipboard.model.BrandSafetyKeys;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;
import flipboard.model.Vast;
import flipboard.resources.R;
import flipboard.toolbox.DimensionUtils;
import flipboard.toolbox.Format;
import flipboard.toolbox.IdUtil;
import flipboard.toolbox.messaging.AdHistory;
import flipboard.toolbox.messaging.EmptySubscriber;
import flipboard.util.ActivityUtils;
import flipboard.util.ErrorReporter;
import flipboard.util.ImageManager;
import flipboard.util.Log;
import flipboard.util.NativeAdHelper;

import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

import kotlin.jvm.functions.Function1;
import rx.Observable;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class FLAdManager {
    public static final Log LOG = Log.getLog("admanager");
    /**
     * Shared by every manager; receives ads from clicks and from metrics sent with the Gemini flag
     * set.
     */
    public static final AdHistory<Ad> adHistory = new AdHistory<>();
    /**
     * Pages landed on since the last ad was shown or queried; compared against
     * min_pages_before_shown and sent with ad queries. It only grows when the reader moves forward
     * past lastPageIndexShown.
     */
    public volatile int pagesShownSinceLastAd;
    /**
     * Native ad handed to adReadyCallback that the reader has not yet landed on. While it is set,
     * further native results are reported as unplaced and onPageLanded starts no follow-up query.
     */
    public Ad unseenNativeAd;
    /**
     * Non-null while an ad query is in flight; cleared when that subscription ends.
     */
    volatile Subscription adSubscription;
    /**
     * Non-native ad fetched and waiting to be placed. At most one is held, and later results are
     * reported as unplaced while it is set.
     */
    volatile PlacedAd unplacedAd;
    /**
     * False until reinit runs, so placement, landing and discarding do nothing before the first
     * reinit.
     */
    private boolean adsEnabled;
    /**
     * Placed ads keyed by doubled page index; rebuilt on each reinit.
     */
    private AdPageMap adPages;
    /**
     * Page the reader is on; -1 after reinit, so the first landing scans from key -2.
     */
    private volatile int currentPageIndex;
    private volatile int itemsShownSinceLastAd;
    /**
     * Furthest page counted in pagesShownSinceLastAd, or -1 when none; revisiting earlier pages
     * does not count them again.
     */
    private volatile int lastPageIndexShown;
    /**
     * Most recent ad handed out; once the reader reaches its page, onPageLanded starts the next
     * query.
     */
    volatile Ad lastAd;

    /**
     * Looked up once per process on the first reinit and reused by every manager afterwards, so
     * later accessibility changes are not seen.
     */
    private static Boolean touchExplorationCached;

    private final String sectionId;
    private final FeedItem feedItem;

    private AdSizeProvider adSizeProvider;
    /**
     * Invoked from the ad query subscriber, which this code does not move to the main thread.
     */
    private Function1<PlacedAd, Object> adReadyCallback;

    /**
     * Set when nextAdToPlace returns an ad with brand safety keys; blocks further placement until
     * setAdsPaused(false).
     */
    private boolean adsPaused = false;

    private FLAdManager(String sectionId, FeedItem feedItem, AdSizeProvider adSizeProvider, Function1<PlacedAd, Object> adReadyCallback) {
        this.sectionId = sectionId;
        this.feedItem = feedItem;
        this.adSizeProvider = adSizeProvider;
        this.adReadyCallback = adReadyCallback;
    }

    public static FLAdManager create(String sectionId, AdSizeProvider adSizeProvider, Function1<PlacedAd, Object> adReadyCallback) {
        return new FLAdManager(sectionId, null, adSizeProvider, adReadyCallback);
    }

    public static FLAdManager create(String sectionId, FeedItem feedItem, AdSizeProvider adSizeProvider, Function1<PlacedAd, Object> adReadyCallback) {
        return new FLAdManager(sectionId, feedItem, adSizeProvider, adReadyCallback);
    }

    /**
     * Resets all per-feed state and, when ads are enabled, issues a topic-ad query for pageIndex
     * with pagesShown as the starting count. The discard runs first, while adsEnabled still holds
     * its previous value, so a pending ad is reported as unplaced; on the first call adsEnabled is
     * still false and nothing is discarded. impressionUrls is passed as the query ids.
     */
    public final void reinit(int pageIndex, int pagesShown, List<String> impressionUrls) {
        discardUnplacedAd(-1, false);
        LOG.debug("Reinit ad manager", new Object[0]);
        this.unplacedAd = null;
        this.unseenNativeAd = null;
        this.pagesShownSinceLastAd = pagesShown;
        this.itemsShownSinceLastAd = 0;
        this.lastPageIndexShown = -1;
        this.lastAd = null;
        this.adSubscription = null;
        this.currentPageIndex = -1;
        this.adPages = new AdPageMap();
        FlipboardManager.getInstance();
        this.adsEnabled = FlipboardManager.sharedPrefs.getBoolean("enable_ads", true);
        if (touchExplorationCached == null) {
            touchExplorationCached = ((AccessibilityManager) FlipboardManager.getInstance().appContext.getSystemService(Context.ACCESSIBILITY_SERVICE)).isTouchExplorationEnabled();
        }
        // Ads stay off for the whole process if touch exploration was on when first checked.
        this.adsEnabled &= !touchExplorationCached;
        if (this.adsEnabled) {
            requestAd(true, pageIndex, null, pagesShown, null, null, impressionUrls);
        }
    }

    public final int getPagesShown() {
        return this.pagesShownSinceLastAd;
    }

    public final int getItemsShownSinceLastAd() {
        return this.itemsShownSinceLastAd;
    }

    /**
     * Called when the reader settles on pageIndex; ad is the ad on that page, or null for a
     * content page, whose pageItemsCount is added on forward progress. It reports ads passed over
     * since the previous page, updates the counters under the lock, and then either starts the
     * next query carrying this page's impression or logs the impression on its own.
     */
    public final void onPageLanded(int pageIndex, Ad ad, int pageItemsCount,
                                   List<String> impressionUrls) {
        if (this.adsEnabled) {
            AdPageMap adPageMap = this.adPages;
            int previousPageIndex = this.currentPageIndex;
            NavigableMap<Integer, PlacedAd> subMap;
            // Ads are keyed at twice their page (minus one without an asset), so both bounds are
            // doubled and excluded. Example: moving from page 3 to page 6 covers keys 7 to 11,
            // which are asset ads on pages 4 and 5 and assetless ads on pages 4, 5 and 6.
            if (pageIndex > previousPageIndex) {
                subMap = adPageMap.adsByIndex.subMap(Integer.valueOf(previousPageIndex * 2), false, Integer.valueOf(pageIndex * 2), false);
                LOG.debug("forward adPages %s => %s(current, %s): %s", Integer.valueOf(previousPageIndex), Integer.valueOf(pageIndex), Boolean.valueOf(false), subMap.keySet());
            } else {
                subMap = adPageMap.adsByIndex.subMap(Integer.valueOf(pageIndex * 2), false, Integer.valueOf(previousPageIndex * 2), false);
                LOG.debug("backward adPages %s(current,%s) <= %s: %s", Integer.valueOf(pageIndex), Boolean.valueOf(false), Integer.valueOf(previousPageIndex), subMap.keySet());
            }
            // Each ad in the range is reported as skipped and logged to analytics, again every
            // time the reader crosses it.
            for (PlacedAd skippedAd : subMap.values()) {
                logImpression(skippedAd.ad.getImpressionValue(), ImpressionEvent.SKIPPED, skippedAd.ad.impression_tracking_urls, false);
                Bundle bundle = new Bundle();
                bundle.putString("content_type", skippedAd.ad.ad_type);
                FlipboardManager.getInstance().getAnalytics().logEvent("skipped_ad", bundle);
            }
            ImpressionEvent impressionEvent = null;
            List<String> list = null;
            boolean load = false;
            int pagesShownForRequest = -1;
            String impressionValue;
            synchronized (this) {
                this.currentPageIndex = pageIndex;
                if (ad != null) {
                    impressionValue = ad.getImpressionValue();
                    List<String> urls = ad.impression_tracking_urls;
                    // Landing on the pending native ad clears unseenNativeAd, which lets a later
                    // query start.
                    if (ad == this.unseenNativeAd) {
                        this.unseenNativeAd = null;
                        LOG.debug("landed on ad, making it no longer unseen: %s", ad);
                    }
                    // The DFP impression is recorded through FlipboardManager.post rather than
                    // directly on the calling thread.
                    if (ad.dfpAd != null) {
                        FlipboardManager.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                ad.dfpAd.recordImpression();
                            }
                        });
                    }
                    // When nothing is pending or in flight and the reader has reached the last
                    // ad's page, the next query starts now. The counters restart from zero because
                    // this page is the ad itself.
                    if (this.unplacedAd == null && this.adSubscription == null && this.lastAd != null && this.unseenNativeAd == null && pageIndex >= this.lastAd.getPage()) {
                        LOG.info("last ad with query %s, lastAdPageIndex=%s", Integer.valueOf(pageIndex), Integer.valueOf(this.lastAd.getPage()));
                        load = true;
                        this.pagesShownSinceLastAd = 0;
                        this.itemsShownSinceLastAd = 0;
                        this.lastPageIndexShown = pageIndex;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("content_type", ad.ad_type);
                    FlipboardManager.getInstance().getAnalytics().logEvent("see_ad", bundle);
                    impressionEvent = ImpressionEvent.IMPRESSION;
                    list = urls;
                } else {
                    impressionValue = null;
                    // Only forward progress past the furthest counted page adds to the counters;
                    // going back or landing again changes nothing.
                    if (this.lastPageIndexShown < 0 || pageIndex > this.lastPageIndexShown) {
                        int pagesShown = this.pagesShownSinceLastAd + 1;
                        this.pagesShownSinceLastAd = pagesShown;
                        this.itemsShownSinceLastAd += pageItemsCount;
                        this.lastPageIndexShown = pageIndex;
                    }
                    // Reaching or passing the last ad's page on a content page, with nothing
                    // pending, starts a new query. The counters restart at one page plus this
                    // page's items, and pagesShownForRequest is set to 0, which requestAd sends as
                    // no page count.
                    if (this.unplacedAd == null && this.adSubscription == null && this.lastAd != null && pageIndex >= this.lastAd.getPage()) {
                        if (this.unseenNativeAd == null) {
                            LOG.info("issuing new query because we skipped past last ad %s", Integer.valueOf(pageIndex));
                            load = true;
                            this.pagesShownSinceLastAd = 1;
                            this.itemsShownSinceLastAd = pageItemsCount;
                            pagesShownForRequest = 0;
                            this.lastPageIndexShown = pageIndex;
                        }
                    }
                }
            }
            LOG.info("landed on page page=%s landedOnAd=%s pagesShown=%s lastPageIndexShown=%s itemsShownSinceLastAd=%s unseenNativeAd=%s", Integer.valueOf(pageIndex), Boolean.valueOf(ad != null), Integer.valueOf(this.pagesShownSinceLastAd), Integer.valueOf(this.lastPageIndexShown), Integer.valueOf(this.itemsShownSinceLastAd), this.unseenNativeAd);
            Vast vast = null;
            boolean isMraidAd = false;
            boolean isMraidx = false;
            // For VAST and MRAID ads this method reports no impression value and no tracking URLs
            // in either branch below.
            if (ad != null && ad.item != null) {
                vast = ad.item.getVast();
                isMraidAd = ad.item.isMraidAd();
                isMraidx = ad.item.isMraidAdx();
            }
            String reportedImpressionValue;
            List<String> reportedUrls;
            if (load) {
                // pagesShownForRequest stays -1 unless the content-page branch set it to 0.
                int requestPagesShown = pagesShownForRequest < 0 ? this.pagesShownSinceLastAd : pagesShownForRequest;
                if (vast == null && !isMraidAd && !isMraidx) {
                    reportedImpressionValue = impressionValue;
                    reportedUrls = list;
                } else {
                    reportedImpressionValue = null;
                    reportedUrls = null;
                }
                // The page's impression is sent with the new query instead of a separate
                // logImpression call; for VAST or MRAID ads only the event key and timestamp go
                // along.
                requestAd(false, pageIndex, reportedImpressionValue, requestPagesShown, impressionEvent, reportedUrls, impressionUrls);
            } else if (ad != null && vast == null && !isMraidAd && !isMraidx) {
                logImpression(impressionValue, impressionEvent, list, false);
            }
        }
    }

    /**
     * Starts one ad query and stores its subscription; a call while another is in flight is
     * reported to ErrorReporter and does nothing else. impressionValue, impressionEvent and
     * impressionUrls describe an earlier ad being reported with this query, and queryIds is passed
     * to AdNetwork.adQuery. The subscriber decides whether each result becomes unplacedAd, goes to
     * adReadyCallback as a native ad, or is reported as unplaced.
     */
    private synchronized void requestAd(boolean wantTopicAd, int pageIndex, String impressionValue, int pagesShown, ImpressionEvent impressionEvent, List<String> impressionUrls, List<String> queryIds) {
        if (this.adSubscription != null) {
            RuntimeException adSubscriptionException = new RuntimeException("Tried to get an ad when there was already a request in progress");
            adSubscriptionException.printStackTrace();
            ErrorReporter.report(adSubscriptionException, null);
        } else {
            String partnerId = this.feedItem != null ? this.feedItem.getPartnerID() : null;
            String serviceName = this.feedItem != null ? FlipboardManager.getInstance().getUser().getServiceName(this.feedItem.getService()) : null;
            Section section = FlipboardManager.getInstance().getUser().getSection(this.sectionId);
            String rootTopic = null;
            // A root topic is sent only for topic sections that are not subtopics.
            if (section != null && section.isTopic() && !section.isSubTopic()) {
                rootTopic = section.getMeta().getRootTopic();
            }
            // The impression value, event key and timestamp are sent only when an event or a value
            // is given. A pagesShown of zero or less, and a false wantTopicAd, are sent as null.
            boolean hasImpression = impressionEvent != null || impressionValue != null;
            this.adSubscription = AdNetwork.adQuery(this.sectionId, partnerId, queryIds, pageIndex, hasImpression ? impressionValue : null, hasImpression && impressionEvent != null ? impressionEvent.key : null, hasImpression ? Long.valueOf(System.currentTimeMillis()) : null, pagesShown > 0 ? Integer.valueOf(pagesShown) : null, serviceName, rootTopic, wantTopicAd ? Boolean.valueOf(wantTopicAd) : null).subscribeOn(Schedulers.io()).doOnNext(new Action1<FlintObject>() {
                @Override
                public void call(FlintObject flintObject) {
                    // An empty result is turned into an error, so onError logs it and nothing is
                    // placed.
                    if (flintObject.ads == null || flintObject.ads.isEmpty()) {
                        throw new RuntimeException("No ad key in result object:");
                    }
                }
            }).flatMap(new Func1<FlintObject, Observable<PlacedAd>>() {
                @Override
                public Observable<PlacedAd> call(FlintObject flintObject) {
                    Ad ad = flintObject.ads.get(0);

                    // Only the first ad is adjusted: a native ad with no item minimum takes its
                    // page minimum, and an item without an excerpt has its subtitle moved into the
                    // excerpt.
                    if (ad.isNative()) {
                        if (ad.min_items_before_shown == 0) {
                            ad.min_items_before_shown = ad.min_pages_before_shown;
                        }
                        FeedItem item = ad.item;
                        if (item != null) {
                            if (IdUtil.isBlank(item.getExcerptText())) {
                                // Use the subtitle as excerpt when the item has none
                                item.setExcerptText(item.getSubtitle());
                                item.setSubtitle(null);
                            }
                            item.getStrippedExcerptText();
                        }
                    }
                    // The height passed on is the provider's height minus the action bar height,
                    // converted to dp along with the width.
                    Point requestedSize = adSizeProvider.getAdSize();
                    Context context = FlipboardManager.getInstance().appContext;
                    int inset = FlipboardManager.getInstance().getResources().getDimensionPixelSize(R.dimen.action_bar_height);
                    return NativeAdHelper.fetchAdHolders(flintObject.ads,
                            DimensionUtils.pxToDp(requestedSize.x, context),
                            DimensionUtils.pxToDp(requestedSize.y - inset, context));
                }
            }).doOnUnsubscribe(new Action0() {
                @Override
                public void call() {
                    // Runs when the query completes, fails or is cancelled, freeing the manager
                    // for the next requestAd; discardUnplacedAd relies on this right after it
                    // unsubscribes.
                    FLAdManager.this.adSubscription = null;
                }
            }).subscribe(new EmptySubscriber<PlacedAd>() {
                @Override
                public void onNext(PlacedAd placedAd) {
                    boolean placementSuccess = false;
                    Ad.Asset assetToPrefetch = null;
                    synchronized (FLAdManager.this) {
                        // A result is accepted only when it carries an ad and no non-native ad is
                        // already waiting. An accepted ad is stamped with the current time, which
                        // its expiry check uses later.
                        if (!(placedAd.ad == null || FLAdManager.this.unplacedAd != null)) {
                            placedAd.ad.setTime(System.currentTimeMillis());
                            placementSuccess = true;
                            if (placedAd.ad.isNative()) {
                                assetToPrefetch = null;
                            } else {
                                // A zero width or height from the provider falls back to the
                                // screen size before the best asset is chosen.
                                Point requestedSize = adSizeProvider.getAdSize();
                                if (requestedSize.x == 0 || requestedSize.y == 0) {
                                    requestedSize.set(DimensionUtils.getScreenWidth(), DimensionUtils.getScreenHeight());
                                }
                                placedAd.asset = placedAd.ad.getBestAssetToDisplay(requestedSize.x, requestedSize.y, false);
                                // Only non-native ads are held as unplacedAd; their chosen asset
                                // image is prefetched after the lock is released.
                                FLAdManager.this.unplacedAd = placedAd;
                                assetToPrefetch = placedAd.asset;
                            }
                        }
                    }
                    if (placementSuccess) {
                        if (placedAd.ad.isNative()) {
                            // A native ad is handed out only when the previous native ad has been
                            // seen; otherwise it is reported as unplaced.
                            if (FLAdManager.this.unseenNativeAd == null) {
                                FLAdManager.this.lastAd = placedAd.ad;
                                FLAdManager.this.unseenNativeAd = placedAd.ad;
                                FLAdManager.this.adReadyCallback.invoke(placedAd);
                            } else {
                                FLAdManager.logImpression(placedAd.ad.getImpressionValue(), FLAdManager.ImpressionEvent.UNPLACED, placedAd.ad.impression_tracking_urls, false);
                            }
                        } else {
                            FLAdManager.this.adReadyCallback.invoke(placedAd);
                        }
                    } else if (placedAd.ad != null) {
                        // Rejected results are reported with the UNPLACED event.
                        FLAdManager.logImpression(placedAd.ad.getImpressionValue(), FLAdManager.ImpressionEvent.UNPLACED, placedAd.ad.impression_tracking_urls, false);
                    }
                    if (assetToPrefetch != null) {
                        ImageManager.with(FlipboardManager.getInstance().appContext).load(assetToPrefetch.url).prefetch();
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    LOG.error("QUERY FAIL %s", throwable.getMessage());
                }
            });
            // When an earlier ad's impression is sent with this query, its tracking URLs are also
            // requested directly.
            if (impressionEvent == ImpressionEvent.IMPRESSION && impressionUrls != null && !impressionUrls.isEmpty()) {
                trackImpressionUrls(impressionUrls);
            }
        }
    }

    /**
     * Sends one impression event for impressionString on the IO scheduler and only logs failures.
     * Tracking URLs are requested only for the IMPRESSION event, not for skipped or unplaced ads.
     */
    public static void logImpression(String impressionString, ImpressionEvent event, List<String> impressionUrls, boolean sendGeminiAdEventsSeparately) {
        long ts = System.currentTimeMillis();
        AdNetwork.adImpression(impressionString, event != null ? event.key : null, ts, sendGeminiAdEventsSeparately).subscribeOn(Schedulers.io()).subscribe(new EmptySubscriber<FlintObject>() {
            @Override
            public void onError(Throwable throwable) {
                LOG.error("IMPRESSION FAIL %s", throwable.getMessage());
            }
        });
        if (event == ImpressionEvent.IMPRESSION && impressionUrls != null && !impressionUrls.isEmpty()) {
            trackImpressionUrls(impressionUrls);
        }
    }

    public static void logAdEvent(String impressionString, Ad ad, boolean sendGeminiAdEventsSeparately, boolean update) {
        logAdEvent(impressionString, ad, sendGeminiAdEventsSeparately, null, update);
    }

    /**
     * A null success is sent as no value; true and false become 1 and 0.
     */
    public static void logAdEvent(String impressionString, Ad ad, boolean sendGeminiAdEventsSeparately, Boolean success, boolean update) {
        sendAdMetric(impressionString, System.currentTimeMillis(), 0L, null, ad, sendGeminiAdEventsSeparately, null, success, update);
    }

    public static void logAdEvent(String impressionString, long latency, Ad ad, boolean update) {
        sendAdMetric(impressionString, System.currentTimeMillis(), latency, null, ad, false, null, null, update);
    }

    /**
     * Every logAdEvent overload ends here. Nothing is sent or recorded when impressionString is
     * null or empty, and the ad is added to adHistory only when sendGeminiAdEventsSeparately is
     * set.
     */
    private static void sendAdMetric(String impressionString, long now, long latency, Integer uiPage, Ad ad, boolean sendGeminiAdEventsSeparately, Integer timeout, Boolean success, boolean update) {
        if (!TextUtils.isEmpty(impressionString)) {
            LOG.info("logging ad metric: " + impressionString);
            AdNetwork.adMetric(impressionString, latency, now, uiPage, timeout,
                    (success != null ? Integer.valueOf(success ? 1 : 0) : null), update)
                    .subscribeOn(Schedulers.io()).subscribe(new EmptySubscriber<FlintObject>() {
                @Override
                public void onError(Throwable throwable) {
                    LOG.error("IMPRESSION FAIL %s", throwable.getMessage());
                }
            });
            if (sendGeminiAdEventsSeparately && ad != null) {
                adHistory.add(ad);
            }
        }
    }

    public static void logAdEvent(String adKey, long latency, Integer uiPage, Integer timeout, boolean update) {
        sendAdMetric(adKey, System.currentTimeMillis(), latency, uiPage, null, false, timeout, null, update);
    }

    /**
     * Sends a separate fire-and-forget tracking request for each URL, skipping null or empty
     * entries; click tracking URLs use this path too.
     */
    public static void trackImpressionUrls(List<String> impressionUrls) {
        for (String impressionUrl : impressionUrls) {
            if (!TextUtils.isEmpty(impressionUrl)) {
                Flap flap = FlipboardManager.getInstance().flap;
                User currentUser = FlipboardManager.getInstance().getUser();
                Flap.TrackingRequest request = flap.new TrackingRequest(currentUser);
                request.fireAndForget = true;
                request.send(impressionUrl);
            }
        }
    }

    /**
     * The click ping needs a non-empty clickString, but tracking URLs, ad history and the click_ad
     * analytics event are handled regardless. The analytics event is logged even when ad is null,
     * just without a content type.
     */
    public static void logAdClick(String clickString, List<String> clickTrackingURLs, Ad ad, boolean sendGeminiAdEventsSeparately) {
        if (!TextUtils.isEmpty(clickString)) {
            LOG.info("logging ad click: " + clickString);
            AdNetwork.adClick(clickString, System.currentTimeMillis(), sendGeminiAdEventsSeparately).subscribeOn(Schedulers.io()).subscribe(new EmptySubscriber<FlintObject>() {
                @Override
                public void onError(Throwable throwable) {
                    LOG.warn("ad click request failed with error: %s", throwable.getMessage());
                }
            });
        }
        if (!(clickTrackingURLs == null || clickTrackingURLs.isEmpty())) {
            trackImpressionUrls(clickTrackingURLs);
        }
        if (ad != null) {
            adHistory.add(ad);
        }
        Bundle bundle = new Bundle();
        if (ad != null) {
            bundle.putString("content_type", ad.ad_type);
        }
        FlipboardManager.getInstance().getAnalytics().logEvent("click_ad", bundle);
    }

    /**
     * Opens an ad's action URL, choosing a route by its prefix. A null URL does nothing, and ad
     * must be non-null whenever actionURL is set.
     */
    public static void openAdLink(final FlipboardActivity activity, final Section section, final Ad ad, final String actionURL) {
        if (actionURL != null) {
            // Deep-link ads and market: links go to whatever app handles the URL, tagged with the
            // origin section and an advertisement source.
            if (ad.deeplink_clicks || actionURL.startsWith("market:")) {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(actionURL));
                if (section != null) {
                    intent.putExtra("extra_origin_section_id", section.getRemoteId());
                }
                intent.putExtra("flipboard_nav_from", "advertisement");
                activity.startActivity(intent);
            } else if (actionURL.startsWith("flipboard:")) {
                final Uri uri = Uri.parse(actionURL);
                String lastPathSegment = uri.getLastPathSegment();
                // flipboard:showSection opens the section named by the last path segment inline,
                // with the referrer defaulting to advertisement; an empty segment does nothing.
                if ("showSection".equalsIgnoreCase(uri.getHost())) {
                    if (!TextUtils.isEmpty(lastPathSegment)) {
                        String title = uri.getQueryParameter("title");
                        String imageURL = uri.getQueryParameter("imageURL");
                        String referrer = uri.getQueryParameter("referrer");
                        if (TextUtils.isEmpty(referrer)) {
                            referrer = "advertisement";
                        }
                        SectionNavigator.forSectionIdWithAd(lastPathSegment, title, "flipboard", Section.DEFAULT_TYPE, null, ad, section)
                                .openSectionInline(activity, referrer);
                    }
                } else if ("addsection".equalsIgnoreCase(uri.getHost())) {
                    // flipboard:addsection asks for confirmation first and adds the section only
                    // on the positive button.
                    if (!TextUtils.isEmpty(lastPathSegment)) {
                        ActionDialog dialog = new ActionDialog();
                        dialog.title = activity.getString(R.string.add_section_title);
                        String feedTitle = uri.getQueryParameter("title");
                        if (TextUtils.isEmpty(feedTitle)) {
                            dialog.message = activity.getString(R.string.add_section_msg);
                        } else {
                            dialog.message = Format.format(activity.getString(R.string.add_section_msg_format), feedTitle);
                        }
                        dialog.setPositiveButton(R.string.social_button_follow);
                        dialog.setNegativeButton(R.string.cancel_button);
                        dialog.listener = new DialogListener() {
                            @Override
                            public void onPositive(DialogFragment dialogFragment) {
                                FlipboardUrlHandler.addSection(activity, uri);
                            }
                        };
                        dialog.show(activity, "ad_follow_section");
                    }
                } else if (!FlipboardUrlHandler.handleUrl(activity, uri, "advertisement", null)) {
                    ActivityUtils.openUrl(activity, actionURL, ad, section);
                }
            } else {
                // Any other scheme is opened by ActivityUtils.openUrl; the prefix checks above are
                // case-sensitive.
                ActivityUtils.openUrl(activity, actionURL, ad, section);
            }
        }
    }

    /**
     * True when an unplaced ad is pending and is either expired or has waited enough pages, so an
     * expired ad counts as ready and nextAdToPlace gets to discard and replace it. Example: with
     * min_pages_before_shown 3, the ad qualifies once pagesShownSinceLastAd reaches 3.
     */
    public final boolean shouldShowAd() {
        if (this.adsEnabled) {
            PlacedAd ad = this.unplacedAd;
            if (ad != null) {
                long currentTimeMillis = System.currentTimeMillis();
                if (ad.ad.isExpired(currentTimeMillis) || this.pagesShownSinceLastAd >= ad.ad.min_pages_before_shown) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the pending ad to insert after pageIndex, or null. Placement happens only on the
     * last page of a group (or with no group info) and never while paused. The ad goes one page
     * past the furthest of pageIndex and lastPageIndexShown: with pageIndex 4 and
     * lastPageIndexShown 6 it lands on page 7, provided the ad's own page is 7 or lower.
     */
    public final synchronized PlacedAd nextAdToPlace(int pageIndex, GroupInfo info, List<String> impressionUrls) {
        if (this.adsEnabled) {
            if (!this.adsPaused) {
                LOG.debug("next ad %s, currentPageIndex=%s", Boolean.valueOf(this.unplacedAd != null), Integer.valueOf(pageIndex));
                if (shouldShowAd()) {
                    PlacedAd placedAd = this.unplacedAd;
                    boolean isLastPageInGroup = info == null || info.pageIndex == info.pageCount - 1;
                    int currentPage = Math.max(pageIndex, this.lastPageIndexShown) + 1;
                    Ad expiredAd = null;
                    if (placedAd != null && isLastPageInGroup) {
                        Ad ad = placedAd.ad;
                        long currentTimeMillis = System.currentTimeMillis();
                        // An expired ad is dropped here and, after the checks, replaced by a new
                        // query that reports it as unplaced; off a group's last page it is left
                        // alone.
                        if (ad.isExpired(currentTimeMillis)) {
                            this.unplacedAd = null;
                            LOG.info("nextAdToPlace: discarding expired ad, %s ms ago", Long.valueOf(currentTimeMillis - ad.getTime()));
                            expiredAd = ad;
                        } else if (this.pagesShownSinceLastAd >= ad.min_pages_before_shown && ad.getPage() <= currentPage) {
                            LOG.info("next ad at %s at %s, lastPageIndexShown=%s pagesShownSinceLastAd=%s itemsShownSinceLastAd=%s", Integer.valueOf(currentPage), Integer.valueOf(pageIndex), Integer.valueOf(this.lastPageIndexShown), Integer.valueOf(this.pagesShownSinceLastAd), Integer.valueOf(this.itemsShownSinceLastAd));
                            ad.setPage(currentPage);

                            // Such an ad is returned while it stays in unplacedAd and is not
                            // recorded in adPages; recordPlacedAd can do both later using the page
                            // set above.
                            if (placedAd.brandSafetyKeys != null) {
                                // An ad with brand safety keys pauses further placement
                                setAdsPaused(true);
                                return placedAd;
                            }

                            this.unplacedAd = null;
                            this.lastAd = ad;
                            this.adPages.addAdAtPage(currentPage, placedAd);
                            return placedAd;
                        }
                    }
                    if (expiredAd != null) {
                        LOG.debug("No unplaced ad, trying to get a new one", new Object[0]);
                        requestAd(false, pageIndex, expiredAd.getImpressionValue(), this.pagesShownSinceLastAd, ImpressionEvent.UNPLACED, expiredAd.impression_tracking_urls, impressionUrls);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Clears the pending ad and records it under the page already stored on its Ad, which must
     * have been set beforehand, as nextAdToPlace does.
     */
    public final void recordPlacedAd(PlacedAd placedAd) {
        this.unplacedAd = null;
        this.lastAd = placedAd.ad;
        this.adPages.addAdAtPage(this.lastAd.getPage(), placedAd);
    }

    public final synchronized void setAdsPaused(boolean paused) {
        this.adsPaused = paused;
    }

    public static boolean shouldShowHitRects() {
        FlipboardManager.getInstance();
        return FlipboardManager.sharedPrefs.getBoolean("show_hitrects_for_ads", false);
    }

    public static boolean isFrequencyCapDisabled() {
        FlipboardManager.getInstance();
        return FlipboardManager.sharedPrefs.getBoolean("disable_ad_frequency_cap", false);
    }

    /**
     * Drops the pending ad, or cancels the in-flight query when there is none. With
     * replaceDiscarded a new query for currentPageIndex follows, so the index must then be zero or
     * more, and a dropped ad is reported with it as unplaced. Without it, a dropped ad is logged
     * as unplaced and a cancelled query is not restarted.
     */
    public final void discardUnplacedAd(int currentPageIndex, boolean replaceDiscarded) {
        if (this.adsEnabled) {
            assert !replaceDiscarded || currentPageIndex >= 0;
            PlacedAd unplacedAd;
            boolean unsubscribeAdSub = false;
            synchronized (this) {
                if (this.unplacedAd != null) {
                    unplacedAd = this.unplacedAd;
                    this.unplacedAd = null;
                } else if (this.adSubscription != null) {
                    // Unsubscribing clears adSubscription through doOnUnsubscribe, which lets the
                    // requestAd below start a new query.
                    this.adSubscription.unsubscribe();
                    unplacedAd = null;
                    unsubscribeAdSub = true;
                } else {
                    unplacedAd = null;
                }
            }
            if (unplacedAd != null) {
                LOG.debug("Discarding unplaced ad, replacing: " + replaceDiscarded, new Object[0]);
                if (replaceDiscarded) {
                    requestAd(false, currentPageIndex, unplacedAd.ad.getImpressionValue(), this.pagesShownSinceLastAd, ImpressionEvent.UNPLACED, unplacedAd.ad.impression_tracking_urls, null);
                } else {
                    logImpression(unplacedAd.ad.getImpressionValue(), ImpressionEvent.UNPLACED, unplacedAd.ad.impression_tracking_urls, false);
                }
                return;
            }
            if (replaceDiscarded && unsubscribeAdSub) {
                LOG.info("discarding in progress ad");
                requestAd(false, currentPageIndex, null, this.pagesShownSinceLastAd, ImpressionEvent.UNPLACED, null, null);
                return;
            }
            LOG.debug("no ad to discard", new Object[0]);
        }
    }

    /**
     * Discards the pending ad or in-flight query without requesting a replacement.
     */
    public final void clearUnplacedAd() {
        discardUnplacedAd(-1, false);
    }


    public interface AdSizeProvider {
        Point getAdSize();
    }

    public enum ImpressionEvent {
        IMPRESSION("impression"),
        SKIPPED("skipped"),
        UNPLACED("unplaced");

        /**
         * Event name sent to AdNetwork with impressions and ad queries.
         */
        public final String key;

        ImpressionEvent(String key) {
            this.key = key;
        }
    }

    /**
     * Keys are doubled so an assetless ad can sit at page*2-1, between the previous page's key and
     * its own: an ad on page 5 is keyed 10 with an asset and 9 without. A later ad with the same
     * key replaces the earlier one.
     */
    static final class AdPageMap {
        TreeMap<Integer, PlacedAd> adsByIndex = new TreeMap<>();

        // Ads without an asset are keyed just before their page, others on the page's own key
        public final void addAdAtPage(int page, PlacedAd pad) {
            if (pad.asset == null) {
                this.adsByIndex.put(page * 2 - 1, pad);
            } else {
                this.adsByIndex.put(page * 2, pad);
            }
        }
    }

    /**
     * Pairs an ad with its chosen asset, which stays null for native ads fetched here; the asset,
     * brand safety keys and view can be assigned after construction.
     */
    public static final class PlacedAd {
        public final Ad ad;
        public Ad.Asset asset;
        public BrandSafetyKeys brandSafetyKeys;
        public View view;

        public PlacedAd(Ad ad) {
            this.ad = ad;
        }

        public PlacedAd(Ad ad, Ad.Asset asset) {
            this.ad = ad;
            this.asset = asset;
        }
    }
}
