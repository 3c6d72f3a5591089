/*
 * Turns ads from the ad server into holders ready to place, loading third-party creatives where an
 * ad needs them. fetchAdHolders passes each ad to AdHolderMapper, which picks a loader by ad type:
 * the Facebook native loader, a DFP custom template, MRAID view or unified native loader, or a
 * direct wrap for first-party items. Each loader creates a replaying subject, starts an SDK
 * request and returns the subject. The SDK listener callbacks then fill the PlacedAd's item and
 * complete or fail that subject. Brand-safety keys are fetched afterwards, any failure turns the
 * ad into a no-ad, and the first ad that is not a no-ad, in input order, is selected.
 */
package flipboard.util

import com.facebook.ads.AdError
import com.facebook.ads.NativeAd
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.formats.NativeCustomTemplateAd
import com.google.android.gms.ads.formats.UnifiedNativeAd
import flipboard.gui.section.StoryboardUtil
import flipboard.gui.section.item.DfpAdItemView
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.AdNetwork
import flipboard.service.AppSettings
import flipboard.service.ConfigManager
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.toolbox.Format
import flipboard.toolbox.RxUtil
import flipboard.toolbox.rx.OneByOne
import okhttp3.CacheControl
import okhttp3.Request
import rx.Observable
import rx.functions.Action1
import rx.functions.Func1
import rx.functions.Func2
import rx.subjects.SerializedSubject
import rx.subjects.ReplaySubject
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

object NativeAdHelper {

    /** The DFP template asset that is the whole ad's click area, used when no server asset loads. */
    const val DFP_PROPRIETARY_CLICK_AREA_KEY = "ClickArea"

    /**
     * Constant false, so isEnabled always returns false and DfpUnifiedNativeAdListener rejects
     * every unified native ad that has video content.
     */
    private val ENABLED: Boolean = false

    @JvmStatic
    fun isDfpNativeAdxEnabled(): Boolean {
        // Read from the current config on each call, so a config change takes effect the next time
        // AdHolderMapper decides whether to call queryDfpAd.
        return ConfigManager.getConfig().EnableAdXNativeAd
    }

    /**
     * Builds a synthetic post item from the Facebook ad and wraps it in a native-ad FeedItem.
     */
    @JvmStatic
    fun buildFacebookFeedItem(facebookAd: NativeAd, adHolder: FLAdManager.PlacedAd): FeedItem {
        // Both ids derive from the Facebook ad id: an ad with id 123 gives an inner post
        // synthetic-facebook-ad-post123 inside a wrapper with id ad-123.
        val adPostId = "synthetic-facebook-ad-post" + facebookAd.id
        val item = FeedItem()
        item.id = adPostId
        item.type = "post"

        val coverImage = facebookAd.adCoverImage
        item.title = facebookAd.adTitle
        item.setStrippedExcerptText(facebookAd.adBody)
        item.authorDisplayName = facebookAd.adSocialContext
        item.callToActionText = facebookAd.adCallToAction

        val image = Image(url = coverImage.url)
        image.original_width = coverImage.width
        image.original_height = coverImage.height
        // Sharing, liking, replying and the caret menu are turned off on the synthetic post.
        item.canShareLink = false
        item.canShare = false
        item.canLike = false
        item.canReply = false
        item.hideCaretIcon = true
        item.image = image
        item.adHolder = adHolder

        // Synthesize the thing that will fill into the view, then include that in the eventual
        // FeedItem
        item.let {
            val adItem = FeedItem()
            adItem.type = "native-ad"
            adItem.refersTo = it
            adItem.id = "ad-" + facebookAd.id
            adItem.facebookNativeAd = facebookAd
            adItem.adHolder = adHolder
            // The return inside the inline let exits buildFacebookFeedItem itself and hands back
            // the wrapper, whose refersTo is the post built above.
            return adItem
        }
    }


    /**
     * Builds a synthetic item from the unified native ad and wraps it in a native-ad FeedItem.
     *
     * The image of the item uses the drawable that has already been downloaded for the ad.
     */
    @JvmStatic
    fun buildDfpNativeAdItem(unifiedNativeAd: UnifiedNativeAd, adHolder: FLAdManager.PlacedAd): FeedItem {
        val item = FeedItem()
        // The id comes from the SDK object's hash code, so it only stays the same while that
        // object is used.
        item.id = "synthetic-dfp-native-ad-" + unifiedNativeAd.hashCode()
        item.type = "native-adx"
        item.dfpUnifiedNativeAd = unifiedNativeAd

        // attach ad text
        item.title = unifiedNativeAd.headline?.toString()
        // A null headline, body, advertiser or call to action stays null rather than becoming the
        // text null.
        item.setStrippedExcerptText(unifiedNativeAd.body?.toString())
        item.authorDisplayName = unifiedNativeAd.advertiser?.toString()
        item.callToActionText = unifiedNativeAd.callToAction?.toString()

        // replace image with the downloaded drawable
        unifiedNativeAd.images.firstOrNull()?.let {
            // Only the first image is used; when the ad has no images the item is left without an
            // image.
            val image = Image(url = it.uri.toString())
            image.drawable = it.drawable
            // The size is taken from the drawable's intrinsic size, so no second download is
            // needed to measure it.
            image.original_width = it.drawable.intrinsicWidth
            image.original_height = it.drawable.intrinsicHeight
            item.image = image
        }

        item.adHolder = adHolder

        FeedItem().apply {
            type = "native-ad"
            refersTo = item
            // Unlike the inner item, the wrapper's id comes from the server ad id, not from the
            // SDK object.
            id = "ad-" + adHolder.ad.ad_id
            dfpUnifiedNativeAd = unifiedNativeAd
            this.adHolder = adHolder
            // Returning from inside the inline apply ends the function with the wrapper.
            return this
        }
    }



    /**
     * Replaces the images of the ad's assets with the drawables of the DFP ad, drops assets
     * without a drawable and sets the ad's click url on every hot spot.
     */
    @JvmStatic
    fun attachDfpAssets(dfpAd: NativeCustomTemplateAd, adHolder: FLAdManager.PlacedAd): FLAdManager.PlacedAd {
        var backupUrl: String? = null
        // Read once, so every hot spot of every asset gets the same template click url, which may
        // be null.
        val defaultClickUrl = dfpAd.getText("click_url")?.toString()

        adHolder.ad.assets.forEach { asset ->
            val drawable = dfpAd.getImage(asset.dfp_asset_id)?.drawable

            // Each asset's drawable is overwritten, with null when the template has no image for
            // that asset's dfp_asset_id.
            asset.drawable = drawable

            // supplement the hot spots with the standard click url
            for (hotSpot in asset.hot_spots) {
                hotSpot.click_url = defaultClickUrl // set for all hotspots.

                // Keeps the first non-empty click_value found across assets and hot spots in
                // order, for use by the fallback asset below.
                if (backupUrl == null && !hotSpot.click_value.isNullOrEmpty()) {
                    backupUrl = hotSpot.click_value
                }
            }
        }

        // Filter out assets without a drawable
        adHolder.ad.assets = adHolder.ad.assets.filter {
            // For example, three assets where only the second has a template image leave a list
            // holding just that asset.
            it.drawable != null
        }

        // When no asset is left, the template's whole-ad click area image becomes a single asset,
        // with one hot spot covering its full intrinsic size.
        if (adHolder.ad.assets.isEmpty()) {
            val drawable = dfpAd.getImage(DFP_PROPRIETARY_CLICK_AREA_KEY)?.drawable
            if (drawable != null) {
                val dfpProprietaryAsset = Ad.Asset()
                dfpProprietaryAsset.drawable = drawable
                dfpProprietaryAsset.width = drawable.intrinsicWidth
                dfpProprietaryAsset.height = drawable.intrinsicHeight
                dfpProprietaryAsset.dfp_asset_id = DFP_PROPRIETARY_CLICK_AREA_KEY

                val dfpProprietaryHotspot = Ad.HotSpot()
                dfpProprietaryHotspot.width = drawable.intrinsicWidth
                dfpProprietaryHotspot.height = drawable.intrinsicHeight
                // Uses the ad-level click value, and falls back to the first hot-spot value found
                // above only when that is null.
                dfpProprietaryHotspot.click_value = adHolder.ad.click_value ?: backupUrl
                dfpProprietaryHotspot.click_url = defaultClickUrl

                dfpProprietaryAsset.hot_spots = listOf(dfpProprietaryHotspot)
                dfpProprietaryAsset.allowLetterbox = true

                adHolder.ad.assets = listOf(dfpProprietaryAsset)
            }
        }

        if (adHolder.ad.assets.isEmpty()) {
            // Callers depend on this throw: DfpNativeAdLoadedListener turns it into a subject
            // error, which AdHolderMapper turns into a no-ad.
            throw IllegalArgumentException("None of the assets in the ad were valid")
        }

        // The template ad is stored on the ad only after the assets have passed validation.
        adHolder.ad.dfpAd = dfpAd
        return adHolder
    }

    @JvmStatic
    fun prepareStoryBoardItem(adHolder: FLAdManager.PlacedAd): FLAdManager.PlacedAd {
        adHolder.ad.item?.apply {
            if (isStoryBoard()) {
                // Only storyboard items are prepared. The holder is returned either way, so
                // AdHolderMapper can call this inline.
                StoryboardUtil.prepare(adHolder.ad.item!!)
            }
        }

        return adHolder
    }


    /**
     * Attaches the ad holder to the ad's item and wraps plain items in a native-ad FeedItem.
     */
    @JvmStatic
    fun wrapAdItem(adHolder: FLAdManager.PlacedAd) {
        adHolder.ad.item?.apply {
            // The holder is set on the item in every branch, and on each child for groups, so any
            // of them can reach its placement.
            this.adHolder = adHolder
            if (this.isGroup()) {
                items?.apply {
                    for (item in this) {
                        item.adHolder = adHolder
                    }
                }
            }  else if (!isVideoAd() && !isMraidAd() && !isMraidAdx()) {
                // Synthesize the thing that will fill into the view, then include that in the eventual
                // FeedItem
                val ad = adHolder.ad
                // Reached only for items that are neither groups nor video or MRAID ads; such an
                // item hides its caret menu and gets wrapped.
                this.hideCaretIcon = true
                val adItem = FeedItem()
                adItem.type = "native-ad"
                adItem.refersTo = this
                // The wrapper keeps the inner item's id as it is, with no prefix added.
                adItem.id = this.id
                adItem.adHolder = adHolder
                // Replaces ad.item, so after this call ad.item is the wrapper and the original
                // item is reachable only through refersTo.
                ad.item = adItem
            }
        }
    }

    @JvmStatic
    fun fetchAdHolders(ads: List<Ad>,
                       pageWidth: Int,
                       pageHeight: Int): Observable<FLAdManager.PlacedAd> {
        // When the config disables the Open Measurement SDK, verification scripts and the
        // pre-embedded flag are cleared on the input ads before any of them load.
        if (ConfigManager.getConfig().DisableOpenMeasurementSDK) {
            for (ad in ads) {
                ad.vendor_verification_scripts = null
                ad.opensdk_preembedded = false
            }
        }

        // Ads are mapped on a worker thread and results are delivered on the main thread; OneByOne
        // composes the source before flatMap hands each ad to AdHolderMapper.
        return RxUtil.observeOnMain(RxUtil.subscribeOnWorker(Observable.from(ads).compose(OneByOne<Ad>()))
                .flatMap(AdHolderMapper(pageWidth, pageHeight)))
                // select the first ad that isn't a noAd.
                .toSortedList(Func2<FLAdManager.PlacedAd, FLAdManager.PlacedAd, Int> { x, y ->
                    when {
                        // Orders ads that are not no-ads first, in input order, then the no-ads in
                        // input order. With ads A, B, C where B failed, the sorted list is A, C, B
                        // and A is selected. If all three failed, the no-ad holder of A is
                        // selected. The list is only collected after every mapped observable has
                        // ended, so the slowest load sets how long this takes.
                        x.ad.isNoAd -> when {
                            // if both are noAds, then keep index order
                            y.ad.isNoAd -> ads.indexOf(x.ad) - ads.indexOf(y.ad)
                            // if x is a noAds and y is not, send y to the front
                            else -> 1
                        }
                        // if y is a Noads, then, send y to the back.
                        y.ad.isNoAd -> -1
                        // this is the common case, in which neither x nor y is a noAd.
                        else -> ads.indexOf(x.ad) - ads.indexOf(y.ad)
                    }
                }).map(FirstAdSelector)
    }

    @JvmStatic
    fun isEnabled():  Boolean = ENABLED


    private object FirstAdSelector : Func1<List<FLAdManager.PlacedAd>, FLAdManager.PlacedAd> {
        override fun call(ads: List<FLAdManager.PlacedAd>): FLAdManager.PlacedAd {
            // An empty ads input gives an empty sorted list, so this index throws and the
            // observable ends in an error instead of emitting a holder.
            return ads[0]
        }
    }

    /**
     * Transforms an ad from the ad server into an adHolder.
     */
    private class AdHolderMapper(
            private val pageWidth: Int,
            private val pageHeight: Int)
        : Func1<Ad, Observable<FLAdManager.PlacedAd>> {

        /**
         * Always false, so every loader started from here, and every click those loaders log,
         * treats the ad as not coming from a briefing.
         */
        private val fromBriefing: Boolean = false

        override fun call(ad: Ad): Observable<FLAdManager.PlacedAd> {
            // A new holder is made for each ad; on any failure this same holder is emitted with
            // the ad marked as a no-ad.
            val adHolder = FLAdManager.PlacedAd(ad)
            // The first matching branch wins. A standard ad goes to the MRAID loader only when its
            // item is MRAID AdX. A native ad goes to queryDfpAd only when its item is native AdX
            // and the config enables it.
            return when {
                ad.ad_type == "native_facebook" -> loadFacebookNativeAd(adHolder, fromBriefing)
                ad.ad_type  == "full-page-dfp" -> loadDfpFullPageAd(adHolder)
                ad.ad_type  == "standard" && ad.item.isMraidAdx() -> loadDfpMraidAd(adHolder, fromBriefing, pageWidth, pageHeight)
                ad.ad_type == "native" && ad.item.isNativeAdx -> if (isDfpNativeAdxEnabled()) queryDfpAd(adHolder, fromBriefing) else Observable.error(IllegalArgumentException("DFP AdX Native Ad is not supported"))
                (ad.isValid() && !ad.isThirdPartyNetworkAd()) -> {
                    // Remaining valid first-party ads need no SDK load, so they are wrapped and
                    // emitted at once.
                    wrapAdItem(adHolder)
                    Observable.just(prepareStoryBoardItem(adHolder))
                }
                else -> Observable.error(IllegalArgumentException("Unknown ad type: " + ad.ad_type))
            }.flatMap { withBrandSafetyKeys(ad, it) }
            .onErrorReturn { ad.ad_type = "no-ad"
                    // Errors from the loaders and from the brand-safety fetch all end here:
                    // ad_type is rewritten to no-ad and the holder is emitted, so a single failed
                    // ad does not fail the whole fetch.
                    adHolder }
        }
    }

    private fun withBrandSafetyKeys(ad: Ad, adHolder: FLAdManager.PlacedAd): Observable<FLAdManager.PlacedAd> {
        // Ads without a brand-safety url skip the request and pass through unchanged.
        if (ad.brandsafety.isNullOrBlank()) {
            return Observable.just(adHolder)
        }
        // A 30-day max age lets a cached response up to 30 days old answer the request.
        val cacheControl = CacheControl.Builder()
                .maxAge(30, TimeUnit.DAYS)
                .build()
        val request = Request.Builder().cacheControl(cacheControl).url(ad.brandsafety!!).build()
        val call = AdNetwork.brandSafetyClient.newCall(request)
        // The call runs on the IO scheduler. BrandSafetyKeysFetcher turns its result into keys,
        // which are stored on the holder before the holder itself is emitted. Any failure here
        // goes on to AdHolderMapper's onErrorReturn.
        return RxUtil.subscribeOnIo(Observable.just(call)).map(AdNetwork.BrandSafetyKeysFetcher)
                .doOnNext { adHolder.brandSafetyKeys = it }
                .map { adHolder }
    }

    @JvmStatic
    fun loadDfpFullPageAd(adHolder: FLAdManager.PlacedAd): Observable<FLAdManager.PlacedAd> {
        LayoutDirections.trace("NativeAdHelper:handleDFPAd")
        // The replay subject keeps the callback result for a subscriber that arrives after the SDK
        // has answered. The serialized wrapper orders emissions coming from SDK callback threads.
        val adSubject = SerializedSubject(ReplaySubject.create<FLAdManager.PlacedAd>())
        // The SDK reports through two listeners: DfpNativeAdLoadedListener on success and
        // SubjectAdListener on failure. Custom clicks go to a listener with an empty body.
        val adLoader = AdLoader.Builder(FlipboardManager.instance.appContext, adHolder.ad.dfp_unit_id)
                .forCustomTemplateAd(adHolder.ad.dfp_template_id,
                        DfpNativeAdLoadedListener(adHolder, adSubject),
                        NoOpCustomClickListener)
                .withAdListener(SubjectAdListener(adSubject))
                .build()

        FLAdManager.LOG.debug("Loading DFP ad")
        // The request starts here; the returned subject has no timeout, unlike the MRAID and
        // unified native loaders.
        adLoader.loadAd(PublisherAdRequest.Builder().build())
        return adSubject
    }

    /**
     * Builds the ad item once the unified native ad has loaded.
     */
    private class DfpUnifiedNativeAdListener(private val subject: SerializedSubject<FLAdManager.PlacedAd, FLAdManager.PlacedAd>,
                                             private val adHolder: FLAdManager.PlacedAd)
        : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {

        override fun onUnifiedNativeAdLoaded(unifiedNativeAd: UnifiedNativeAd) {
            // Video content is rejected whenever isEnabled is false, which is every time, so only
            // unified ads without video become items.
            if (unifiedNativeAd.videoController.hasVideoContent()) {
                if (!isEnabled()) {
                    subject.onError(IllegalStateException("Video ads from DFP is not supported yet"))
                    return
                }
            }

            // On success the wrapper item is built, the holder is emitted once and the subject
            // completes.
            adHolder.ad.item = buildDfpNativeAdItem(unifiedNativeAd, adHolder)
            subject.onNext(adHolder)
            subject.onCompleted()
        }
    }


    private class DfpNativeAdLoadedListener(
            private val adHolder: FLAdManager.PlacedAd,
            private val subject: SerializedSubject<FLAdManager.PlacedAd, FLAdManager.PlacedAd>) : NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener {

        override fun onCustomTemplateAdLoaded(nativeAd: NativeCustomTemplateAd) {
            try {
                // Any exception from attachDfpAssets, such as having no valid asset, becomes a
                // subject error instead of propagating into the SDK.
                NativeAdHelper.attachDfpAssets(nativeAd, adHolder)
                NativeAdHelper.wrapAdItem(adHolder)
                subject.onNext(adHolder)
                subject.onCompleted()
            } catch (e: Exception) {
                subject.onError(e)
            }
        }
    }

    private object NoOpCustomClickListener : NativeCustomTemplateAd.OnCustomClickListener {
        /**
         * The body is empty, so custom clicks on template assets run no code here.
         */
        override fun onCustomClick(nativeAd: NativeCustomTemplateAd, assetName: String?) {}
    }

    private class SubjectAdListener(
            private val subject: SerializedSubject<FLAdManager.PlacedAd, FLAdManager.PlacedAd>) : AdListener() {

        override fun onAdFailedToLoad(errorCode: Int) {
            FLAdManager.LOG.info("onAdFailedToLoad (%s)", errorCode)
            // The failure reaches AdHolderMapper as an IOException that carries the SDK error
            // code.
            subject.onError(IOException("Google error code $errorCode"))
            subject.onCompleted()
        }
    }

    @JvmStatic
    fun loadFacebookNativeAd(adHolder: FLAdManager.PlacedAd, fromBriefing: Boolean): Observable<FLAdManager.PlacedAd> {
        // The placement_id is passed to the SDK; results arrive through FacebookNativeAdListener,
        // which emits into the returned subject. No timeout is applied to this subject.
        val nativeAd = NativeAd(FlipboardManager.instance.appContext, adHolder.ad.placement_id)
        val facebookAdSubject = SerializedSubject(ReplaySubject.create<FLAdManager.PlacedAd>())
        nativeAd.setAdListener(FacebookNativeAdListener(facebookAdSubject, adHolder, nativeAd, fromBriefing))
        FLAdManager.LOG.info("requesting native facebook ad")
        nativeAd.loadAd()
        return facebookAdSubject
    }

    private class FacebookNativeAdListener(private val subject: SerializedSubject<FLAdManager.PlacedAd, FLAdManager.PlacedAd>,
                                           private val adHolder: FLAdManager.PlacedAd,
                                           private val nativeAd: NativeAd,
                                           val fromBriefing: Boolean) : com.facebook.ads.AdListener {

        override fun onError(ad: com.facebook.ads.Ad, error: AdError?) {
            // A null AdError still produces an error, with a fixed message.
            val e = error?.let { Format.format("Facebook error %s (%s)", it.errorMessage, it.errorCode) } ?: "Facebook error, error object is null"
            subject.onError(IOException(e))
        }

        override fun onAdLoaded(ad: com.facebook.ads.Ad) {
            FLAdManager.LOG.info("native facebook ad loaded")
            // The synthetic item is built from the ad object given to the constructor, not from
            // the callback's parameter.
            adHolder.ad.item = buildFacebookFeedItem(nativeAd, adHolder)
            subject.onNext(adHolder)
            subject.onCompleted()
        }

        override fun onAdClicked(ad: com.facebook.ads.Ad) {
            // Clicks are logged with the server ad's click value and tracking urls.
            FLAdManager.logAdClick(adHolder.ad.click_value, adHolder.ad.click_tracking_urls, adHolder.ad, fromBriefing)
            FLAdManager.LOG.info("native facebook ad clicked")
        }
    }

    @JvmStatic
    fun loadDfpMraidAd(adHolder: FLAdManager.PlacedAd, fromBriefing: Boolean, pageWidth: Int, pageHeight: Int): Observable<FLAdManager.PlacedAd> {
        LayoutDirections.trace("NativeAdHelper:handleDFPAd")
        // override the ad unit id from the preferences if present
        FlipboardManager.instance.apply {
            // A non-null dfp_ad_unit_id_override in shared preferences replaces the item's unit id
            // before the request, and the replaced id stays on the item afterwards.
            getSharedPrefs().getString("dfp_ad_unit_id_override", null)?.let { adHolder.ad.item.dfp_unit_id = it }
        }

        val adSubject = SerializedSubject(ReplaySubject.create<FLAdManager.PlacedAd>())
        // The unfiltered list is kept only for the error message below.
        val dfpAdSizes = adHolder.ad.item.dfp_ad_sizes ?: emptyList()
        // keep the sizes that fit on the page together with the 30dp promoted text
        adHolder.ad.item.dfp_ad_sizes = adHolder.ad.item.dfp_ad_sizes?.filter { it.width < pageWidth && it.height + 30 < pageHeight }.orEmpty()

        if (!RxUtil.hasItems(adHolder.ad.item.dfp_ad_sizes)) {
            // With no size left, the subject fails at once and the error is reported along with
            // the page size.
            val message = "DFP ad size is not supported. Server sizes are: " + dfpAdSizes.joinToString { "${it.width} x ${it.height}" }
            val e = IllegalStateException(message)
            ErrorReporter.report(e, "Page size = ${pageWidth}dp x ${pageHeight}dp. Promoted text size: 30 dp.")
            adSubject.onError(e)
        } else {
            val adView = DfpAdItemView(FlipboardManager.instance.appContext)
            adView.fromBriefing = fromBriefing
            adView.adListener = DfpMraidAdListener(adHolder, adView, adSubject, fromBriefing)
            // Binding starts the load; DfpMraidAdListener then completes or fails the subject.
            adView.bind(null, adHolder.ad.item)
        }

        FLAdManager.LOG.debug("Loading DFP mraid ad")
        val mraidAdTimeoutSeconds = AppSettings.getSettings().DfpMraidAdsTimeoutSeconds
        // If the subject neither emits nor ends within the configured seconds, timeout raises a
        // TimeoutException. doOnError then runs DfpMraidTimeoutHandler for any error that reaches
        // it.
        return adSubject
                .timeout(mraidAdTimeoutSeconds, TimeUnit.SECONDS)
                .doOnError(DfpMraidTimeoutHandler(adHolder, fromBriefing, mraidAdTimeoutSeconds))
    }

    private class DfpMraidAdListener(
            private val adHolder: FLAdManager.PlacedAd,
            private val adView: DfpAdItemView,
            private val subject: SerializedSubject<FLAdManager.PlacedAd, FLAdManager.PlacedAd>,
            private val fromBriefing: Boolean) : AdListener() {

        override fun onAdLoaded() {
            FLAdManager.LOG.info("DfpMraidAd loaded")
            // The loaded view is stored on the holder before the item is wrapped and emitted.
            adHolder.view = adView
            // This path is only reached for MRAID AdX items, so wrapAdItem sets the holder on the
            // item without wrapping it.
            wrapAdItem(adHolder)
            subject.onNext(adHolder)
            subject.onCompleted()
        }

        override fun onAdFailedToLoad(errorCode: Int) {
            FLAdManager.LOG.info("onAdFailedToLoad (%s)", errorCode)
            subject.onError(IOException("DFP Ad failed to load, error code $errorCode"))
            subject.onCompleted()
        }

        override fun onAdClicked() {
            super.onAdClicked()
            adHolder.ad.item?.let {
                // The click data comes from the item rather than the ad, and is only logged when
                // the ad has an item.
                FLAdManager.logAdClick(it.clickValue, it.clickTrackingUrls, it.getFlintAd(), fromBriefing)
            }
        }
    }


    private class DfpMraidTimeoutHandler(private val adHolder: FLAdManager.PlacedAd,
                                         private val fromBriefing: Boolean,
                                         private val timeoutSeconds: Long): Action1<Throwable> {
        override fun call(error: Throwable) {
            // Logs an UNPLACED impression for the ad, then reports a TimeoutException naming the
            // configured seconds.
            FLAdManager.logImpression(
                    adHolder.ad.impressionValue,
                    FLAdManager.ImpressionEvent.UNPLACED,
                    adHolder.ad.impression_tracking_urls,
                    fromBriefing)
            val e = TimeoutException("DFP mraid ad request timed out after $timeoutSeconds seconds")
            ErrorReporter.report(e, null)
        }
    }


    @JvmStatic
    fun queryDfpAd(adHolder: FLAdManager.PlacedAd, fromBriefing: Boolean): Observable<FLAdManager.PlacedAd> {
        LayoutDirections.trace("NativeAdHelper:handleDfpAdQuery")
        val adSubject = SerializedSubject(ReplaySubject.create<FLAdManager.PlacedAd>())

        FlipboardManager.instance.apply {
            // Same shared-preference unit id override as in loadDfpMraidAd.
            getSharedPrefs().getString("dfp_ad_unit_id_override", null)?.let { adHolder.ad.item.dfp_unit_id = it }
        }

        // DfpUnifiedNativeAdListener reports success and DfpNativeAdQueryListener reports failure,
        // and both emit into the same subject.
        AdLoader.Builder(FlipboardManager.instance.appContext, adHolder.ad.item.dfp_unit_id)
                .forUnifiedNativeAd(DfpUnifiedNativeAdListener(adSubject, adHolder))
                .withAdListener(DfpNativeAdQueryListener(adSubject, adHolder, fromBriefing))
                .build()
                .loadAd(PublisherAdRequest.Builder().build())

        // Uses the same timeout setting as the MRAID loader.
        val mraidAdTimeoutSeconds = AppSettings.getSettings().DfpMraidAdsTimeoutSeconds
        return adSubject
                .timeout(mraidAdTimeoutSeconds, TimeUnit.SECONDS)
                .doOnError(DfpQueryTimeoutHandler(adHolder, fromBriefing, mraidAdTimeoutSeconds))
    }


    private class DfpNativeAdQueryListener(private val subject: SerializedSubject<FLAdManager.PlacedAd, FLAdManager.PlacedAd>,
                                   private val adHolder: FLAdManager.PlacedAd,
                                   private val fromBriefing: Boolean) : AdListener() {

        /**
         * Called when an ad request failed.
         */
        override fun onAdFailedToLoad(errorCode: Int) {
            // Only ends the subject with an error; AdHolderMapper then marks the ad as a no-ad.
            subject.onError(IOException("DFP native ad request is failed to load, error code ({$errorCode})"))
        }

        /**
         * Empty override, so impressions reported by the SDK are not logged here.
         */
        override fun onAdImpression() {}

        override fun onAdClicked() {
            // Clicks are logged with the ad-level values, as in the Facebook listener.
            FLAdManager.logAdClick(adHolder.ad.click_value, adHolder.ad.click_tracking_urls, adHolder.ad, fromBriefing)
        }
    }

    private class DfpQueryTimeoutHandler(private val adHolder: FLAdManager.PlacedAd,
                                         private val fromBriefing: Boolean,
                                         private val timeoutSeconds: Long): Action1<Throwable> {
        override fun call(error: Throwable) {
            // Same impression logging and error report as DfpMraidTimeoutHandler.
            FLAdManager.logImpression(
                    adHolder.ad.impressionValue,
                    FLAdManager.ImpressionEvent.UNPLACED,
                    adHolder.ad.impression_tracking_urls,
                    fromBriefing)
            val e = TimeoutException("DFP mraid ad request timed out after $timeoutSeconds seconds")
            ErrorReporter.report(e, null)
        }
    }
}
