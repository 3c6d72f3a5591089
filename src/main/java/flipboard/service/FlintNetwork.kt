/*
 * Declares the ad server's four GET calls for Retrofit, each answering with an Rx Observable of a
 * FlintObject. adQuery asks for the ads of a section, and the other three send impressions, clicks
 * and metrics back. With Retrofit's Rx adapter, no request goes out until the returned Observable
 * is subscribed.
 */
package flipboard.service

import flipboard.model.FlintObject
import retrofit2.http.GET
import retrofit2.http.Query
import rx.Observable

/**
 * The ad server (Retrofit), at the base URL setting "adserver_baseurl". The interceptors of
 * [AdNetwork] add the device and user parameters.
 */
interface FlintNetwork {
    /**
     * Retrofit leaves out each query parameter whose value is null, so the nullable arguments are
     * optional. The list is sent as one repeated pages parameter per element, e.g. [a, b] gives
     * pages=a&pages=b.
     */
    @GET("v3/ads/query")
    fun adQuery(@Query("section_id") sectionId: String,
                @Query("nonce") nonce: String?,
                @Query("pages") count: List<String>?,
                @Query("menu_position") menuPosition: Int,
                @Query("ad_override") adOverride: String?,
                @Query("order_override") orderId: String?,
                @Query("refer_id") referid: String?,
                @Query("refer_type") referType: String?,
                @Query("ad_on_slot") adOnSlot: Long?,
                @Query("article_position_index") articlePositionIndex: Int?,
                @Query("refer_value") referValue: String?,
                @Query("network_type") networkType: String,
                @Query("network_type_detail") networkTypeDetail: Int,
                @Query("input_type") inputType: String?,
                @Query("fc_disabled") fcDisabled: Boolean?,
                @Query("refresh") refresh: Boolean?,
                @Query("auto_play_video") autoPlayVideo: String?): Observable<FlintObject>

    /**
     * None of the three arguments is nullable, so each is always in the request.
     */
    @GET("v3/ads/impression")
    fun adImpression(@Query("impression_value") value: String,
                     @Query("impression_event") event: String,
                     @Query("timestamp") timestamp: Long): Observable<FlintObject>

    /**
     * Both the click value and the timestamp are always sent.
     */
    @GET("v3/ads/click")
    fun adClick(@Query("click_value") value: String,
                @Query("timestamp") timestamp: Long): Observable<FlintObject>

    /**
     * Metric, depth and failure count are always sent. The three nullable Int counts are left out
     * when null.
     */
    @GET("v3/ads/metric")
    fun adMetric(@Query("metric") metric: String,
                 @Query("depth") depth: Long,
                 @Query("impression_failure_count") impressionFailureCount: Long,
                 @Query("percent_ads_on_page") percentAdsOnPage: Int?,
                 @Query("engagement_count") engagementCount: Int?,
                 @Query("expand_mode") expandMode: Int?): Observable<FlintObject>
}
