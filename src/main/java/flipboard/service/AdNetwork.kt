/*
 * Sends ad query, impression, click and metric requests to the ad server through Retrofit clients
 * that return RxJava observables. Two lazily built clients share one interceptor order. First,
 * requestHeadersInterceptor adds device, locale, advertising-id and user-agent data. Then a params
 * interceptor adds either briefing or Flipboard user identity. Last, a tracker records the final
 * URL. getClient picks the client from the fromBriefing flag. A separate caching OkHttp client and
 * a Call-to-BrandSafetyKeys parser serve brand-safety lookups.
 */
package flipboard.service

import android.content.Context
import android.os.Build
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import flipboard.activities.getAdServerBaseUrlDefault
import flipboard.app.R
import flipboard.collect.JsonParser
import flipboard.model.BrandSafetyKeys
import flipboard.model.FlintObject
import flipboard.toolbox.DimensionUtils
import flipboard.toolbox.NetworkUtil
import flipboard.util.HttpUtil
import flipboard.util.Log
import flipboard.util.VideoUtil
import okhttp3.Cache
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import rx.Observable
import rx.functions.Func1
import java.util.Locale

object AdNetwork {
    private var adQueryOverride: (() -> Observable<FlintObject>)? = null
    private var adImpressionOverride: ((String, String) -> Observable<FlintObject>)? = null
    private var adClickOverride: ((String) -> Observable<FlintObject>)? = null

    /**
     * Read only by BriefingParamsInterceptor; when this is null or returns null, user_id is left
     * off briefing requests.
     */
    var userIdProvider: (() -> String)? = null
        private set

    var appVersionProvider: (() -> String)? = null
        private set

    /**
     * Rebuilds every outgoing URL; addQueryParameter appends, so a parameter already on the URL is
     * repeated, not replaced.
     */
    private val requestHeadersInterceptor = Interceptor { chain ->
        val urlBuilder = chain.request().url().newBuilder()

        urlBuilder.addQueryParameter("locale", Locale.getDefault().toString())
        urlBuilder.addQueryParameter("device", FlipboardManager.instance.flapClient.deviceName)
        urlBuilder.addQueryParameter("model", FlipboardManager.instance.flapClient.deviceModel)
        urlBuilder.addQueryParameter("udid", FlipboardManager.instance.udid)
        urlBuilder.addQueryParameter("os_version", "${Build.VERSION.RELEASE}/${Build.VERSION.SDK_INT}")

        val prefs = FlipboardManager.instance.sharedPrefs
        // The preference falls back to the resource default; the parameter is sent only as true
        // and is otherwise absent rather than false.
        if (prefs.getBoolean("disable_ad_budgeting",
                        FlipboardManager.instance.resources.getBoolean(R.bool.pref_disable_ad_budgeting_default))) {
            urlBuilder.addQueryParameter("disable_budgeting", "true")
        }

        // the advertising id lookup is given up after 3 failed attempts; one request at a time
        // looks it up
        synchronized(this) {
            // The lookup blocks, so it runs on the OkHttp call's thread under the AdNetwork lock.
            // Only thrown exceptions count as retries, so a null info result leaves the counter
            // alone and the lookup is tried again on the next request.
            if (advertisingId == null && advertisingIdRetries < 3) {
                try {
                    val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.appContext)
                    if (advertisingIdInfo != null) {
                        advertisingId = advertisingIdInfo.id
                        limitAdTracking = advertisingIdInfo.isLimitAdTrackingEnabled
                    }
                } catch (e: Exception) {
                    Log.main.warnException(e)
                    advertisingIdRetries++
                }

            }
        }

        // With limit ad tracking on, the id is withheld but limit_ad_tracking=true is still sent;
        // with no id known, neither parameter is sent.
        advertisingId?.let {
            if (!limitAdTracking) {
                urlBuilder.addQueryParameter("advertising_id", it)
            }
            urlBuilder.addQueryParameter("limit_ad_tracking", limitAdTracking.toString())
        }

        val request = chain.request().newBuilder().url(urlBuilder.build())

        // The user agent is sanitized before use as a header value; when the pair's first element
        // is null, the request's existing User-Agent is left as is.
        DimensionUtils.getUserAgentPair(FlipboardManager.instance.context).first
                ?.let { request.header("User-Agent", HttpUtil.sanitizeHeader(it)) }

        chain.proceed(request.build())
    }

    /**
     * Shared by both ad clients; once advertisingId is set it is never looked up again, and after
     * 3 thrown failures the lookup stops for good.
     */
    private var advertisingId: String? = null
    private var advertisingIdRetries: Int = 0
    private var limitAdTracking: Boolean = false

    /**
     * Added last in each client, so it records the URL after both other interceptors have appended
     * their parameters.
     */
    private val trackingInterceptor = Interceptor { chain ->
        chain.request().let { request ->
            FlipboardManager.instance.networkStats.trackNetworkUrl(request.url().toString())
            chain.proceed(request)
        }
    }

    private val BRIEFING_DATA_PROVIDER: Interceptor by lazy { BriefingParamsInterceptor }

    private val FLIPBOARD_DATA_PROVIDER: Interceptor by lazy { FlipboardParamsInterceptor }

    /**
     * Built from the shared network client via newBuilder, so it reuses that client's settings
     * while adding interceptors only to the copy.
     */
    private val briefingClient: FlintNetwork by lazy {
        val okHttpClient = FlipboardManager.instance.networkManager.client.newBuilder().apply {
            interceptors().add(requestHeadersInterceptor)
            interceptors().add(BRIEFING_DATA_PROVIDER)
            interceptors().add(trackingInterceptor)
        }.build()
        newRetrofitBuilder(okHttpClient).build().create(FlintNetwork::class.java)
    }

    private val flipboardClient: FlintNetwork by lazy {
        val okHttpClient = FlipboardManager.instance.networkManager.client.newBuilder().apply {
            interceptors().add(requestHeadersInterceptor)
            interceptors().add(FLIPBOARD_DATA_PROVIDER)
            interceptors().add(trackingInterceptor)
        }.build()
        newRetrofitBuilder(okHttpClient).build().create(FlintNetwork::class.java)
    }

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes of disk cache in the app-private brand-safety-cache
     * directory, added to this client alone.
     */
    val brandSafetyClient: OkHttpClient by lazy {
        val cacheSize = 10 * 1024 * 1024L
        val cache = Cache(FlipboardManager.instance.context.getDir("brand-safety-cache", Context.MODE_PRIVATE), cacheSize)
        FlipboardManager.instance.networkManager.client.newBuilder()
                .cache(cache)
                .build()
    }

    /**
     * The base URL is read when the builder is made; because the clients are lazy, a later change
     * to adserver_baseurl does not reach a client already built. Retrofit needs a trailing slash,
     * so "host/ads" becomes "host/ads/" while "host/ads/" is kept.
     */
    fun newRetrofitBuilder(okHttpClient: OkHttpClient): Retrofit.Builder {
        val builder = Retrofit.Builder()
        builder.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
        builder.client(okHttpClient)
        val adServerBaseUrl = FlipboardManager.instance.sharedPrefs.getString("adserver_baseurl",
                getAdServerBaseUrlDefault())
        builder.baseUrl(if (adServerBaseUrl.endsWith("/")) adServerBaseUrl else "$adServerBaseUrl/")
        builder.addConverterFactory(GsonConverterFactory.create(JsonParser.getGson()))
        return builder
    }

    @JvmStatic
    fun adQuery(sectionId: String, nonce: String?, count: List<String>?, menuPosition: Int, referid: String?, referType: String?,
                 adOnSlot: Long?, articlePositionIndex: Int?,
                 referValue: String?, inputType: String?, refresh: Boolean?): Observable<FlintObject> {
        // A missing preference key yields null, which is passed through unchanged to the query.
        val adOverride = FlipboardManager.instance.sharedPrefs.getString("ad_override", null)
        val orderId = FlipboardManager.instance.sharedPrefs.getString("order_override", null)
        // include frequency cap only if frequency cap is disabled
        val fcDisabled = if (FLAdManager.isFrequencyCapDisabled()) true else null
        // include auto play only if auto play is disabled
        val autoPlayVideo = if (VideoUtil.isAutoplayEnabled) null else "never"

        val networkInfo = NetworkUtil.getNetworkInfo(FlipboardManager.instance.context)
        // Wi-Fi is checked before mobile; with no usable network info both checks fail and "none"
        // is sent.
        val networkType = when {
            NetworkUtil.isWifi(networkInfo) -> "wifi"
            NetworkUtil.isMobile(networkInfo) -> "mobile"
            else -> "none"
        }
        // The subtype is only sent for mobile; wifi, none or a null networkInfo all give 0.
        val networkTypeDetail = if (networkType == "mobile") networkInfo?.subtype ?: 0 else 0

        if (referid != null && referType != null && adOnSlot != null) {
            //emit ad impression when there is impression request
            adImpressionOverride?.invoke(referid, referType)
        }

        val observable = adQueryOverride?.invoke()
        // Queries always use the Flipboard client, never the briefing one.
        return observable ?: getClient(false).adQuery(sectionId, nonce, count, menuPosition, adOverride, orderId, referid, referType,
                adOnSlot, articlePositionIndex, referValue, networkType, networkTypeDetail, inputType, fcDisabled, refresh, autoPlayVideo)
    }

    /**
     * fromBriefing selects the client, and so which identity parameters and ver value the
     * impression carries.
     */
    @JvmStatic
    fun adImpression(value: String, event: String, timestamp: Long, fromBriefing: Boolean): Observable<FlintObject> {
        val observable = adImpressionOverride?.invoke(value, event)
        return observable ?: getClient(fromBriefing).adImpression(value, event, timestamp)
    }

    /**
     * Like adImpression, fromBriefing decides which identity parameters the click carries.
     */
    @JvmStatic
    fun adClick(value: String, timestamp: Long, fromBriefing: Boolean): Observable<FlintObject> {
        val observable = adClickOverride?.invoke(value)
        return observable ?: getClient(fromBriefing).adClick(value, timestamp)
    }

    /**
     * Has no override path; it always goes to the selected client.
     */
    @JvmStatic
    fun adMetric(metric: String, depth: Long, impressionFailureCount: Long, percentAdsOnPage: Int?, engagementCount: Int?, expandMode: Int?, fromBriefing: Boolean): Observable<FlintObject> {
        return getClient(fromBriefing).adMetric(metric, depth, impressionFailureCount, percentAdsOnPage, engagementCount, expandMode)
    }

    /**
     * Touching either property builds that client on first use only.
     */
    private fun getClient(fromBriefing: Boolean) = if (fromBriefing) briefingClient else flipboardClient

    /**
     * The user_id comes from userIdProvider and is labelled by user_id_type. ver is fixed at 0.73
     * here, unlike the Flipboard interceptor's urlVersion.
     */
    private object BriefingParamsInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val urlBuilder = chain.request().url().newBuilder()

            urlBuilder.addQueryParameter("isFlipboardInstalled", "true")
            userIdProvider?.invoke()?.let { urlBuilder.addQueryParameter("user_id", it) }
            urlBuilder.addQueryParameter("ver", "0.73")
            appVersionProvider?.invoke()?.let { urlBuilder.addQueryParameter("app_version", it) }
            urlBuilder.addQueryParameter("user_id_type", "flipboard_briefing_access_token")

            return chain.proceed(chain.request().newBuilder().url(urlBuilder.build()).build())
        }
    }

    private object FlipboardParamsInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val urlBuilder = chain.request().url().newBuilder()

            // uid is read on every request, so a user change shows up without rebuilding the
            // client.
            urlBuilder.addQueryParameter("user_id", FlipboardManager.instance.user.uid)
            urlBuilder.addQueryParameter("ver", FlipboardManager.instance.flapClient.urlVersion)

            return chain.proceed(chain.request().newBuilder().url(urlBuilder.build()).build())
        }
    }

    /**
     * Executes the call synchronously and blocks the calling thread; use closes the response after
     * parsing, and a null body hands the parser a null stream.
     */
    object BrandSafetyKeysFetcher : Func1<Call, BrandSafetyKeys> {
        override fun call(call: Call): BrandSafetyKeys {
            FirebasePerfOkHttpClient.execute(call).use { response ->
                return JsonParser.fromJson(response.body()?.byteStream(), BrandSafetyKeys::class.java)
            }
        }
    }
}
