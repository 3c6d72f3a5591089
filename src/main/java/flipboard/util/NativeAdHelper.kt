package flipboard.util

import com.facebook.ads.NativeAd
import com.google.android.gms.ads.b_2
import flipboard.gui.section.StoryBoardHelper
import flipboard.gui.section.item.DfpAdItemView
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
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
import rx.d_2
import rx.subjects.ReplaySubject
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

object NativeAdHelper {

    private val ENABLED: Boolean = false

    @JvmStatic
    fun isDfpNativeAdxEnabled(): Boolean {
        return ConfigManager.getConfig().EnableAdXNativeAd
    }

    /**
     * Builds a synthetic post item from the Facebook ad and wraps it in a native-ad FeedItem.
     */
    @JvmStatic
    fun buildFacebookFeedItem(facebookAd: NativeAd, adHolder: FLAdManager.PlacedAd): FeedItem {
        // The post id and the wrapper id ("ad-" prefix) share the Facebook ad's value but have
        // different prefixes, so the two items never share an id.
        val adPostId = "synthetic-facebook-ad-post" + facebookAd.g()
        val item = FeedItem()
        item.id = adPostId
        item.type = "post"

        val coverImage = facebookAd.b()
        item.title = facebookAd.c()
        item.strippedExcerptText = facebookAd.d()
        item.authorDisplayName = facebookAd.f()
        item.callToActionText = facebookAd.e()

        val image = Image(url = coverImage.a())
        image.original_width = coverImage.b()
        image.original_height = coverImage.c()
        // The synthetic post cannot be shared, liked or replied to, and shows no caret menu.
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
            adItem.id = "ad-" + facebookAd.g()
            adItem.facebookNativeAd = facebookAd
            adItem.adHolder = adHolder
            return adItem
        }
    }


    /**
     * Builds a synthetic item from the unified native ad and wraps it in a native-ad FeedItem.
     *
     * The image of the item uses the drawable that has already been downloaded for the ad.
     */
    @JvmStatic
    fun buildDfpNativeAdItem(unifiedNativeAd: com.google.android.gms.ads.formats.l, adHolder: FLAdManager.PlacedAd): FeedItem {
        val item = FeedItem()
        // The id comes from the ad object's hashCode, so the same object always yields the same
        // id.
        item.id = "synthetic-dfp-native-ad-" + unifiedNativeAd.hashCode()
        item.type = "native-adx"
        item.dfpUnifiedNativeAd = unifiedNativeAd

        // attach ad text
        item.title = unifiedNativeAd.a()?.toString()
        item.strippedExcerptText = unifiedNativeAd.c()?.toString()
        item.authorDisplayName = unifiedNativeAd.f()?.toString()
        item.callToActionText = unifiedNativeAd.e()?.toString()

        // replace image with the downloaded drawable
        unifiedNativeAd.b().firstOrNull()?.let {
            val image = Image(url = it.b().toString())
            image.drawable = it.a()
            image.original_width = it.a().intrinsicWidth
            image.original_height = it.a().intrinsicHeight
            item.image = image
        }

        item.adHolder = adHolder

        // The wrapper is what gets returned. The built item is reachable only through refersTo.
        FeedItem().apply {
            type = "native-ad"
            refersTo = item
            id = "ad-" + adHolder.ad.ad_id
            dfpUnifiedNativeAd = unifiedNativeAd
            this.adHolder = adHolder
            return this
        }
    }



    /**
     * Replaces the images of the ad's assets with the drawables of the DFP ad, drops assets
     * without a drawable and sets the ad's click url on every hot spot.
     */
    @JvmStatic
    fun attachDfpAssets(dfpAd: com.google.android.gms.ads.formats.j, adHolder: FLAdManager.PlacedAd): FLAdManager.PlacedAd {
        var backupUrl: String? = null
        val defaultClickUrl = dfpAd.a("click_url")?.toString()

        adHolder.ad.assets.forEach { asset ->
            val drawable = dfpAd.b(asset.dfp_asset_id)?.a()

            asset.drawable = drawable

            // supplement the hot spots with the standard click url
            for (hotSpot in asset.hot_spots) {
                // Overwrites every hot spot, and sets null when the DFP ad has no "click_url"
                // asset.
                hotSpot.click_url = defaultClickUrl // set for all hotspots.

                // Records the first non-empty click_value across all assets, including assets
                // dropped below for lacking a drawable. It is used only if the fallback asset is
                // built and the ad itself has no click_value.
                if (backupUrl == null && !hotSpot.click_value.isNullOrEmpty()) {
                    backupUrl = hotSpot.click_value
                }
            }
        }

        // Filter out assets without a drawable
        adHolder.ad.assets = adHolder.ad.assets.filter {
            it.drawable != null
        }

        // Fallback when no server asset got a drawable. A single asset is sized to the proprietary
        // drawable's intrinsic size, with one hot spot covering all of it.
        if (adHolder.ad.assets.isEmpty()) {
            val drawable = dfpAd.b(DFP_PROPRIETARY_CLICK_AREA_KEY)?.a()
            if (drawable != null) {
                val dfpProprietaryAsset = Ad.Asset()
                dfpProprietaryAsset.drawable = drawable
                dfpProprietaryAsset.width = drawable.intrinsicWidth
                dfpProprietaryAsset.height = drawable.intrinsicHeight
                dfpProprietaryAsset.dfp_asset_id = DFP_PROPRIETARY_CLICK_AREA_KEY

                val dfpProprietaryHotspot = Ad.HotSpot()
                dfpProprietaryHotspot.width = drawable.intrinsicWidth
                dfpProprietaryHotspot.height = drawable.intrinsicHeight
                dfpProprietaryHotspot.click_value = adHolder.ad.click_value ?: backupUrl
                dfpProprietaryHotspot.click_url = defaultClickUrl

                dfpProprietaryAsset.hot_spots = listOf(dfpProprietaryHotspot)
                dfpProprietaryAsset.allowLetterbox = true

                adHolder.ad.assets = listOf(dfpProprietaryAsset)
            }
        }

        // Still empty means neither the server assets nor the fallback had a drawable.
        // DfpNativeAdLoadedListener catches this and passes it to the subject as an error.
        if (adHolder.ad.assets.isEmpty()) {
            throw IllegalArgumentException("None of the assets in the ad were valid")
        }

        // Set only after the assets validated, so a rejected ad never carries a dfpAd.
        adHolder.ad.dfpAd = dfpAd
        return adHolder
    }

    @JvmStatic
    fun prepareStoryBoardItem(adHolder: FLAdManager.PlacedAd): FLAdManager.PlacedAd {
        // Does nothing when the ad has no item.
        adHolder.ad.item?.apply {
            if (isStoryBoard) {
                StoryBoardHelper.prepareItem(adHolder.ad.item!!)
            }
        }

        return adHolder
    }


    /**
     * Attaches the ad holder to the ad's item and wraps plain items in a native-ad FeedItem.
     */
    @JvmStatic
    fun wrapAdItem(adHolder: FLAdManager.PlacedAd) {
        // Groups keep their structure, and each child gets the holder. Video and MRAID items are
        // left as they are. Any other item is replaced in ad.item by a "native-ad" wrapper that
        // shares its id and refers back to it.
        adHolder.ad.item?.apply {
            this.adHolder = adHolder
            if (this.isGroup) {
                items?.apply {
                    for (item in this) {
                        item.adHolder = adHolder
                    }
                }
            }  else if (!isVideoAd && !isMraidAd && !isMraidAdx) {
                // Synthesize the thing that will fill into the view, then include that in the eventual
                // FeedItem
                val ad = adHolder.ad
                this.hideCaretIcon = true
                val adItem = FeedItem()
                adItem.type = "native-ad"
                adItem.refersTo = this
                adItem.id = this.id
                adItem.adHolder = adHolder
                ad.item = adItem
            }
        }
    }

    @JvmStatic
    fun fetchAdHolders(ads: List<Ad>,
                       pageWidth: Int,
                       pageHeight: Int): d_2<FLAdManager.PlacedAd> {
        // This mutates the caller's Ad objects before any loading starts, so the verification
        // scripts are dropped for every later use of these ads too.
        if (ConfigManager.getConfig().DisableOpenMeasurementSDK) {
            for (ad in ads) {
                ad.vendor_verification_scripts = null
                ad.opensdk_preembedded = false
            }
        }

        return RxUtil.observeOnMain(RxUtil.subscribeOnWorker(d_2.a(ads).a(OneByOne<Ad>()))
                .c(AdHolderMapper(pageWidth, pageHeight)))
                // select the first ad that isn't a noAd.
                .a(rx.b.h<FLAdManager.PlacedAd, FLAdManager.PlacedAd, Int> { x, y ->
                    when {
                        // Ordering rule for the loaded holders: real ads come before noAds, and
                        // ties keep their position in the input list. For example, with input
                        // [noAd A, ad B, ad C], the order is B, C, A. indexOf finds the first
                        // equal Ad, so duplicate entries share one index and compare as equal.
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
                }).d(FirstAdSelector)
    }

    @JvmStatic
    fun isEnabled():  Boolean = ENABLED


    private object FirstAdSelector : rx.b.g<List<FLAdManager.PlacedAd>, FLAdManager.PlacedAd> {
        override fun call(ads: List<FLAdManager.PlacedAd>): FLAdManager.PlacedAd {
            // Takes the head of the ordered list, so the result is the earliest real ad, or the
            // earliest noAd if nothing else loaded. An empty list throws
            // IndexOutOfBoundsException.
            return ads[0]
        }
    }

    /**
     * Transforms an ad from the ad server into an adHolder.
     */
    private class AdHolderMapper(
            private val pageWidth: Int,
            private val pageHeight: Int)
        : rx.b.g<Ad, d_2<FLAdManager.PlacedAd>> {

        /**
         * Always false here, so ads loaded through this mapper never log clicks or impressions as
         * coming from a briefing.
         */
        private val fromBriefing: Boolean = false

        /**
         * Branch order matters. The DFP, Facebook and AdX types are matched before the generic
         * valid first-party case. Anything else becomes an error. The last block turns every
         * failure into this same holder with ad_type set to "no-ad", so one failing ad never fails
         * the whole batch.
         */
        override fun call(ad: Ad): d_2<FLAdManager.PlacedAd> {
            val adHolder = FLAdManager.PlacedAd(ad)
            return when {
                ad.ad_type == "native_facebook" -> loadFacebookNativeAd(adHolder, fromBriefing)
                ad.ad_type  == "full-page-dfp" -> loadDfpFullPageAd(adHolder)
                ad.ad_type  == "standard" && ad.item.isMraidAdx -> loadDfpMraidAd(adHolder, fromBriefing, pageWidth, pageHeight)
                // When the config flag is off, this branch errors, so the ad ends up as a no-ad.
                ad.ad_type == "native" && ad.item.isNativeAdx -> if (isDfpNativeAdxEnabled()) queryDfpAd(adHolder, fromBriefing) else d_2.a(IllegalArgumentException("DFP AdX Native Ad is not supported"))
                (ad.isValid() && !ad.isThirdPartyNetworkAd()) -> {
                    wrapAdItem(adHolder)
                    d_2.a(prepareStoryBoardItem(adHolder))
                }
                else -> d_2.a(IllegalArgumentException("Unknown ad type: " + ad.ad_type))
            }.c { obj -> obj
                    .let { obj as FLAdManager.PlacedAd }
                    .let {withBrandSafetyKeys(ad, it)}
            }.e { ad.ad_type = "no-ad"
                    adHolder }
        }
    }

    private fun withBrandSafetyKeys(ad: Ad, adHolder: FLAdManager.PlacedAd): d_2<FLAdManager.PlacedAd> {
        // A null or blank brand-safety URL skips the network and passes the holder through
        // unchanged.
        if (ad.brandsafety.isNullOrBlank()) {
            return d_2.a(adHolder)
        }
        // The brand-safety request carries a 30-day cache-control setting.
        val cacheControl = okhttp3.d.a_2()
                .a(30, TimeUnit.DAYS)
                .a()
        val request = okhttp3.x.a_2().a(cacheControl).a(ad.brandsafety!!).a()
        val call = AdNetwork.brandSafetyClient.value.a(request)
        return RxUtil.subscribeOnIo(d_2.a(call)).d(AdNetwork.BrandSafetyKeysFetcher)
                .b { it.let {  adHolder.brandSafetyKeys = it as BrandSafetyKeys } }
                .d { adHolder }
    }

    @JvmStatic
    fun loadDfpFullPageAd(adHolder: FLAdManager.PlacedAd): d_2<FLAdManager.PlacedAd> {
        LayoutDirections.trace("NativeAdHelper:handleDFPAd")
        // A replay subject lets a subscriber that attaches after the load callback still receive
        // the holder or the error.
        val adSubject = rx.subjects.b(ReplaySubject.j<FLAdManager.PlacedAd>())
        val adLoader = b_2.a_2(FlipboardManager.instance.appContext, adHolder.ad.dfp_unit_id)
                .a(adHolder.ad.dfp_template_id,
                        DfpNativeAdLoadedListener(adHolder, adSubject),
                        NoOpCustomClickListener)
                .a(SubjectAdListener(adSubject))
                .a()

        FLAdManager.LOG.debug("Loading DFP ad")
        adLoader.a(com.google.android.gms.ads.a.c.a_2().a())
        // Returned before the load finishes. The result arrives only through the listeners.
        return adSubject
    }

    /**
     * Builds the ad item once the unified native ad has loaded.
     */
    private class DfpUnifiedNativeAdListener(private val subject: rx.subjects.b<FLAdManager.PlacedAd, FLAdManager.PlacedAd>,
                                             private val adHolder: FLAdManager.PlacedAd)
        : com.google.android.gms.ads.formats.l.a_2 {

        override fun a(unifiedNativeAd: com.google.android.gms.ads.formats.l) {
            // ENABLED is a constant false, so a DFP unified ad with video always ends in an error
            // here and never builds an item.
            if (unifiedNativeAd.j().b()) {
                if (!isEnabled()) {
                    subject.onError(IllegalStateException("Video ads from DFP is not supported yet"))
                    return
                }
            }

            adHolder.ad.item = buildDfpNativeAdItem(unifiedNativeAd, adHolder)
            subject.onNext(adHolder)
            subject.onCompleted()
        }
    }


    private class DfpNativeAdLoadedListener(
            private val adHolder: FLAdManager.PlacedAd,
            private val subject: rx.subjects.b<FLAdManager.PlacedAd, FLAdManager.PlacedAd>) : com.google.android.gms.ads.formats.j.b {

        override fun a(nativeAd: com.google.android.gms.ads.formats.j) {
            try {
                NativeAdHelper.attachDfpAssets(nativeAd, adHolder)
                NativeAdHelper.wrapAdItem(adHolder)
                subject.onNext(adHolder)
                subject.onCompleted()
            } catch (e: Exception) {
                subject.onError(e)
            }
        }
    }

    private object NoOpCustomClickListener : com.google.android.gms.ads.formats.j.a_2 {
        override fun a(nativeAd: com.google.android.gms.ads.formats.j, s: String?) {}
    }

    private class SubjectAdListener(
            private val subject: rx.subjects.b<FLAdManager.PlacedAd, FLAdManager.PlacedAd>) : com.google.android.gms.ads.a_2() {

        override fun a(errorCode: Int) {
            FLAdManager.LOG.info("onAdFailedToLoad (%s)", errorCode)
            subject.onError(IOException("Google error code $errorCode"))
            subject.onCompleted()
        }
    }

    @JvmStatic
    fun loadFacebookNativeAd(adHolder: FLAdManager.PlacedAd, fromBriefing: Boolean): d_2<FLAdManager.PlacedAd> {
        val nativeAd = NativeAd(FlipboardManager.instance.appContext, adHolder.ad.placement_id)
        val facebookAdSubject = rx.subjects.b(ReplaySubject.j<FLAdManager.PlacedAd>())
        nativeAd.a(FacebookNativeAdListener(facebookAdSubject, adHolder, nativeAd, fromBriefing))
        FLAdManager.LOG.info("requesting native facebook ad")
        nativeAd.a()
        return facebookAdSubject
    }

    private class FacebookNativeAdListener(private val subject: rx.subjects.b<FLAdManager.PlacedAd, FLAdManager.PlacedAd>,
                                           private val adHolder: FLAdManager.PlacedAd,
                                           private val nativeAd: NativeAd,
                                           val fromBriefing: Boolean) : com.facebook.ads.d {

        override fun a(ad: com.facebook.ads.a_2, error: com.facebook.ads.c?) {
            // Falls back to a fixed message when the SDK gives no error object.
            val e = error?.let { Format.format("Facebook error %s (%s)", it.b(), it.a()) } ?: "Facebook error, error object is null"
            subject.onError(java.io.IOException(e))
        }

        override fun a(ad: com.facebook.ads.a_2) {
            FLAdManager.LOG.info("native facebook ad loaded")
            adHolder.ad.item = buildFacebookFeedItem(nativeAd, adHolder)
            subject.onNext(adHolder)
            subject.onCompleted()
        }

        override fun b(ad: com.facebook.ads.a_2) {
            FLAdManager.logAdClick(adHolder.ad.click_value, adHolder.ad.click_tracking_urls, adHolder.ad, fromBriefing)
            FLAdManager.LOG.info("native facebook ad clicked")
        }
    }

    @JvmStatic
    fun loadDfpMraidAd(adHolder: FLAdManager.PlacedAd, fromBriefing: Boolean, pageWidth: Int, pageHeight: Int): d_2<FLAdManager.PlacedAd> {
        LayoutDirections.trace("NativeAdHelper:handleDFPAd")
        // override the ad unit id from the preferences if present
        FlipboardManager.instance.apply {
            // A locally stored unit id replaces the server's unit id on the item before the
            // request is built.
            FlipboardManager.getSharedPrefs().getString("dfp_ad_unit_id_override", null)?.let { adHolder.ad.item.dfp_unit_id = it }
        }

        val adSubject = rx.subjects.b(ReplaySubject.j<FLAdManager.PlacedAd>())
        // Captures the server's sizes before filtering, so the error message can list what was
        // rejected.
        val dfpAdSizes = adHolder.ad.item.dfp_ad_sizes ?: emptyList()
        // keep the sizes that fit on the page together with the 30dp promoted text
        adHolder.ad.item.dfp_ad_sizes = adHolder.ad.item.dfp_ad_sizes?.filter { it.width < pageWidth && it.height + 30 < pageHeight }.orEmpty()

        // With no fitting size, the subject errors at once and no view is created. The timeout
        // chain below is still attached.
        if (!RxUtil.hasItems(adHolder.ad.item.dfp_ad_sizes)) {
            val message = "DFP ad size is not supported. Server sizes are: " + dfpAdSizes.joinToString { "${it.width} x ${it.height}" }
            val e = IllegalStateException(message)
            ErrorReporter.report(e, "Page size = ${pageWidth}dp x ${pageHeight}dp. Promoted text size: 30 dp.")
            adSubject.onError(e)
        } else {
            val adView = DfpAdItemView(FlipboardManager.instance.appContext)
            adView.fromBriefing = fromBriefing
            adView.adListener = DfpMraidAdListener(adHolder, adView, adSubject, fromBriefing)
            adView.bind(null, adHolder.ad.item)
        }

        FLAdManager.LOG.debug("Loading DFP mraid ad")
        val mraidAdTimeoutSeconds = AppSettings.getSettings().DfpMraidAdsTimeoutSeconds
        return adSubject
                .e(mraidAdTimeoutSeconds, TimeUnit.SECONDS)
                .a(DfpMraidTimeoutHandler(adHolder, fromBriefing, mraidAdTimeoutSeconds))
    }

    private class DfpMraidAdListener(
            private val adHolder: FLAdManager.PlacedAd,
            private val adView: DfpAdItemView,
            private val subject: rx.subjects.b<FLAdManager.PlacedAd, FLAdManager.PlacedAd>,
            private val fromBriefing: Boolean) : com.google.android.gms.ads.a_2() {

        override fun b() {
            FLAdManager.LOG.info("DfpMraidAd loaded")
            adHolder.view = adView
            wrapAdItem(adHolder)
            subject.onNext(adHolder)
            subject.onCompleted()
        }

        override fun a(errorCode: Int) {
            FLAdManager.LOG.info("onAdFailedToLoad (%s)", errorCode)
            subject.onError(IOException("DFP Ad failed to load, error code $errorCode"))
            subject.onCompleted()
        }

        override fun a() {
            super.a()
            // MRAID AdX items are skipped by wrapAdItem, so this reads the original item's click
            // fields, not a wrapper's.
            adHolder.ad.item?.let {
                FLAdManager.logAdClick(it.clickValue, it.clickTrackingUrls, it.flintAd, fromBriefing)
            }
        }
    }


    private class DfpMraidTimeoutHandler(private val adHolder: FLAdManager.PlacedAd,
                                         private val fromBriefing: Boolean,
                                         private val timeoutSeconds: Long):  rx.b.b<Any?> {
        /**
         * Logs the ad as an UNPLACED impression and reports a TimeoutException. It neither changes
         * nor ends the stream itself.
         */
        override fun call(obj: Any?) {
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
    fun queryDfpAd(adHolder: FLAdManager.PlacedAd, fromBriefing: Boolean): d_2<FLAdManager.PlacedAd> {
        LayoutDirections.trace("NativeAdHelper:handleDfpAdQuery")
        val adSubject = rx.subjects.b(ReplaySubject.j<FLAdManager.PlacedAd>())

        FlipboardManager.instance.apply {
            FlipboardManager.getSharedPrefs().getString("dfp_ad_unit_id_override", null)?.let { adHolder.ad.item.dfp_unit_id = it }
        }

        // Both listeners share adSubject. The unified listener completes it, and the query
        // listener only errors it.
        b_2.a_2(FlipboardManager.instance.appContext, adHolder.ad.item.dfp_unit_id)
                .a(DfpUnifiedNativeAdListener(adSubject, adHolder))
                .a(DfpNativeAdQueryListener(adSubject, adHolder, fromBriefing))
                .a()
                .a(com.google.android.gms.ads.a.c.a_2().a())

        val mraidAdTimeoutSeconds = AppSettings.getSettings().DfpMraidAdsTimeoutSeconds
        return adSubject
                .e(mraidAdTimeoutSeconds, TimeUnit.SECONDS)
                .a(DfpQueryTimeoutHandler(adHolder, fromBriefing, mraidAdTimeoutSeconds))
    }


    private class DfpNativeAdQueryListener(private val subject: rx.subjects.b<FLAdManager.PlacedAd, FLAdManager.PlacedAd>,
                                   private val adHolder: FLAdManager.PlacedAd,
                                   private val fromBriefing: Boolean) : com.google.android.gms.ads.a_2() {

        /**
         * Called when an ad request failed.
         */
        override fun a(errorCode: Int) {
            // Errors the subject but does not complete it. The timeout chain still applies.
            subject.onError(IOException("DFP native ad request is failed to load, error code ({$errorCode})"))
        }

        override fun f() {}

        override fun a() {
            FLAdManager.logAdClick(adHolder.ad.click_value, adHolder.ad.click_tracking_urls, adHolder.ad, fromBriefing)
        }
    }

    private class DfpQueryTimeoutHandler(private val adHolder: FLAdManager.PlacedAd,
                                         private val fromBriefing: Boolean,
                                         private val timeoutSeconds: Long): rx.b.b<Any?> {
        override fun call(obj: Any?) {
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
