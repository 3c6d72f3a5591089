/*
 * Declares the content API endpoints as Retrofit methods returning RxJava 1 Observables. Each call
 * is cold: nothing is sent until something subscribes. Form-encoded methods put their fields in
 * the request body. A List field is written once per element, and Retrofit leaves out a null field
 * or query value. Any non-2xx answer reaches onError as an HttpException; Flap.login reads its
 * code 418 as maintenance. The only exception is fetchStaticFile, whose Response wrapper exposes
 * the status and headers.
 */
package flipboard.service

import flipboard.model.BoardsResponse
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.model.CommentaryResult
import flipboard.model.flapresponse.ContentGuideResponse
import flipboard.model.flapresponse.CustomizeBoardResponse
import flipboard.model.EditorialBoards
import flipboard.model.flapresponse.FavoritesResponse
import flipboard.model.LengthenURLResponse
import flipboard.model.Magazine
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.UserInfo
import flipboard.model.UserState
import flipboard.model.flapresponse.FlipboardBaseResponse
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import rx.Observable

/**
 * The content API (Retrofit, RxJava 1). Paths are relative to the base URL setting
 * [FlapClient.BASE_URL_KEY]; every request also carries the common parameters that
 * [FlapClient.interceptor] adds (udid, tuuid, userid, ver, device, locale).
 */
interface FlapApi {
    /** Feed items of the given sections (comma separated remote ids), streamed as JSON objects. */
    @POST("v1/users/updateFeed")
    fun refreshFeeds(@Query("sections") sections: String,
                     @Query("wasAutoRefresh") wasAutoRefresh: Boolean,
                     @Query("limit") limit: Int,
                     @Query("fields") fields: String?,
                     @QueryMap extraParams: Map<String, @JvmSuppressWildcards Any?>,
                     @Body knownItems: RequestBody): Observable<ResponseBody>

    /** The next page of one section's feed, from the page key of its last item. */
    @GET("v1/users/updateFeed")
    fun loadMoreForFeed(@Query("sections") sectionId: String,
                        @Query("limit") limit: Int,
                        @Query(value = "pageKey", encoded = true) pageKey: String?,
                        @QueryMap extraParams: Map<String, @JvmSuppressWildcards Any?>): Observable<ResponseBody>

    /**
     * Flap.login passes the email or username typed by the user as the username field. It maps the
     * UserInfo answer through success and errorcode, so a refused login still arrives here as a
     * normal emission.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/login")
    fun login(@Field("username") username: String, @Field("password") password: String): Observable<UserInfo>

    /** Creates an account (sign-up). */
    @FormUrlEncoded
    @POST("v1/flipboard/createAccount")
    fun createAccount(@Field("email") email: String, @Field("password") password: String, @Field("realName") realName: String?): Observable<UserInfo>

    /** Signs in with the token of another service (Google, Facebook, Twitter, Samsung). */
    @FormUrlEncoded
    @POST("v1/flipboard/loginWithService")
    fun loginWithService(@Field("service") service: String, @Field("token") token: String, @Field("tokenType") tokenType: String?,
                         @Field("apiServerUrl") apiServerUrl: String?, @Field("queryToken") queryToken: String?): Observable<UserInfo>

    /**
     * Retrofit sends this POST with an empty body; Flap.logout hands the Observable back
     * unsubscribed, so the caller must subscribe for the request to go out.
     */
    @POST("v1/flipboard/logout")
    fun logout(): Observable<FlipboardBaseResponse>

    /**
     * Both passwords travel in the form body, not in the URL that the interceptor extends with
     * common parameters.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/changePassword")
    fun changePassword(@Field("oldPassword") oldPassword: String, @Field("newPassword") newPassword: String): Observable<FlipboardBaseResponse>

    /**
     * The new address goes as a single form field; the answer is only the base response, not the
     * updated account.
     */
    @FormUrlEncoded
    @POST("v1/userInfo/updateEmail")
    fun updateEmail(@Field("email") email: String): Observable<FlipboardBaseResponse>

    /**
     * Retrofit omits each null argument from the form, so only the fields given are sent; the
     * username field travels in the same request.
     */
    @FormUrlEncoded
    @POST("v1/userInfo/updateProfile")
    fun updateProfile(@Field("realName") realName: String?, @Field("image") image: String?,
                      @Field("description") description: String?, @Field("username") username: String?): Observable<FlipboardBaseResponse>

    /**
     * The candidate name goes in the query string, URL-encoded by Retrofit.
     */
    @GET("v1/flipboard/checkUsername")
    fun checkUsernameAvailability(@Query("username") username: String): Observable<CheckUsernameResponse>

    /**
     * Expands a short link; the same response type is what ConfigManager.subject replays for the
     * install referral.
     */
    @GET("v1/flipboard/lengthenURL")
    fun lengthenUrl(@Query("url") url: String): Observable<LengthenURLResponse>

    /**
     * Takes no parameters of its own; the interceptor supplies the user and device identity.
     */
    @GET("v1/users/experiments")
    fun experiments(): Observable<ExperimentsResponse>

    /** The user's state (sections, magazines, muted authors) at its revision. */
    @GET("v1/users/userState")
    fun getUserState(): Observable<UserState>

    /** Stores the state; the answer carries the new revision. */
    @POST("v1/users/userState")
    fun putUserState(@Body state: UserState): Observable<UserState>

    /** Registers the install's push token for the user. */
    @FormUrlEncoded
    @POST("v1/users/registerPushToken")
    fun registerPushToken(@Field("token") token: String, @Field("userid") userId: String): Observable<FlipboardBaseResponse>

    /**
     * No parameters; the userid from the interceptor selects the user.
     */
    @GET("v1/users/recommendedBoards")
    fun getRecommendedBoards(): Observable<EditorialBoards>

    /**
     * Both values go in the query string next to the common parameters.
     */
    @GET("v1/users/favorites")
    fun getFavorites(@Query("revision") revision: Int, @Query("localTime") localTime: Long): Observable<FavoritesResponse>

    /**
     * position is an Int and so always sent; a null title, feedType or navFrom is left out of the
     * form.
     */
    @FormUrlEncoded
    @POST("v1/users/addFavorite")
    fun addFavorite(@Field("remoteid") remoteid: String, @Field("title") title: String?, @Field("feedType") feedType: String?,
                    @Field("position") position: Int, @Field("nav_from") navFrom: String?): Observable<FavoritesResponse>

    /**
     * Takes a single remote id; the answer has the same shape as the favorites list calls.
     */
    @FormUrlEncoded
    @POST("v1/users/removeFavorite")
    fun removeFavorite(@Field("remoteid") remoteid: String): Observable<FavoritesResponse>

    /**
     * The list becomes repeated fields, so ["a", "b"] is sent as remoteid=a&remoteid=b; an empty
     * list sends no remoteid field at all.
     */
    @FormUrlEncoded
    @POST("v1/users/saveFavorites")
    fun saveFavorites(@Field("remoteid") remoteids: List<String>, @Field("nav_from") navFrom: String?): Observable<FavoritesResponse>

    /**
     * Each key is sent as its own key field, as with saveFavorites.
     */
    @FormUrlEncoded
    @POST("v1/users/optOutFavorite")
    fun optOutCarouselFavorite(@Field("key") keys: List<String>): Observable<FavoritesResponse>

    /**
     * Each section id becomes a separate sectionid field; a null navFrom is omitted.
     */
    @FormUrlEncoded
    @POST("v1/social/follow")
    fun followSections(@Field("sectionid") sectionIds: List<String>, @Field("nav_from") navFrom: String?): Observable<FlipboardBaseResponse>

    /**
     * Same repeated sectionid encoding as followSections.
     */
    @FormUrlEncoded
    @POST("v1/social/unfollow")
    fun unfollowSections(@Field("sectionid") sectionIds: List<String>): Observable<FlipboardBaseResponse>

    /**
     * A null categories value drops that query parameter, leaving only q.
     */
    @GET("v1/social/sectionSearch")
    fun searchSections(@Query("q") query: String, @Query("categories") categories: String?): Observable<SectionSearchResponse>

    /**
     * Lists the boards of the user named by the interceptor's userid.
     */
    @GET("v1/curator/boards")
    fun getBoards(): Observable<BoardsResponse>

    /**
     * A null boardId omits the parameter; FlapClient.getBoards(section) passes section.boardId
     * here.
     */
    @GET("v1/curator/boardInfo")
    fun getBoardInfo(@Query("boardIds") boardId: String?): Observable<BoardsResponse>

    /**
     * sectionIds are written as repeated sections fields, one per id.
     */
    @FormUrlEncoded
    @POST("v1/curator/createBoard")
    fun createBoard(@Field("title") title: String?, @Field("rootTopic") rootTopicId: String?,
                    @Field("sections") sectionIds: List<String>): Observable<BoardsResponse>

    /**
     * Fetches the customization view for a root topic; a null topic omits the query parameter.
     */
    @GET("v1/curator/customizeBoard")
    fun customizeBoard(@Query("topicId") rootTopicId: String?): Observable<CustomizeBoardResponse>

    /**
     * A null add or remove list is left out of the form; version is always sent.
     */
    @FormUrlEncoded
    @POST("v1/curator/updateBoard")
    fun updateBoardAddAndRemoveSections(@Field("boardId") boardId: String?, @Field("addSections") addSectionIds: List<String>?,
                                        @Field("removeSections") removeSectionIds: List<String>?,
                                        @Field("version") version: Int): Observable<BoardsResponse>

    /**
     * A null boardId leaves the form without a boardId field.
     */
    @FormUrlEncoded
    @POST("v1/curator/deleteBoard")
    fun deleteBoard(@Field("boardId") boardId: String?): Observable<FlipboardBaseResponse>

    /**
     * Moves the target magazine relative to the anchor; a null anchor is omitted from the form.
     */
    @FormUrlEncoded
    @POST("v1/curator/moveMagazine")
    fun moveMagazine(@Field("target") magazineTarget: String?, @Field("anchor") anchorTarget: String?): Observable<FlipboardBaseResponse>

    /**
     * The user comes from the interceptor's userid.
     */
    @GET("v1/users/magazines")
    fun getMagazines(): Observable<MagazineListResponse>

    /**
     * isGroup is written as the text true or false; a null description or rootTopicId is omitted.
     */
    @FormUrlEncoded
    @POST("v1/curator/createMagazine")
    fun createMagazine(@Field("title") title: String, @Field("description") description: String?,
                       @Field("magazineVisibility") visibility: String, @Field("group") isGroup: Boolean,
                       @Field("rootTopic") rootTopicId: String?): Observable<Magazine>

    /**
     * All three fields are non-null here, so each is always sent.
     */
    @FormUrlEncoded
    @POST("v1/curator/updateMagazine")
    fun updateMagazine(@Field("target") magazineTarget: String, @Field("title") title: String,
                       @Field("description") description: String): Observable<FlipboardBaseResponse>

    /**
     * The magazine is named by its target value.
     */
    @FormUrlEncoded
    @POST("v1/curator/destroyMagazine")
    fun destroyMagazine(@Field("target") magazineTarget: String): Observable<FlipboardBaseResponse>

    /**
     * Either null argument is left out of the form.
     */
    @FormUrlEncoded
    @POST("v1/curator/acceptContributorInvite")
    fun acceptContributorInvite(@Field("target") magazineTarget: String?, @Field("token") inviteToken: String?): Observable<FlipboardBaseResponse>

    /**
     * A null userid omits contributorid, leaving only the target.
     */
    @FormUrlEncoded
    @POST("v1/curator/removeContributor")
    fun removeContributor(@Field("target") magazineTarget: String, @Field("contributorid") userid: String?): Observable<FlipboardBaseResponse>

    /** A post of the signed-in user at the top of the magazine or group: its text, and the link in it. */
    @FormUrlEncoded
    @POST("v1/curator/post")
    fun postToMagazine(@Field("target") sectionId: String, @Field("text") text: String, @Field("url") url: String?): Observable<FlipboardBaseResponse>

    /**
     * The userid query here is the user being looked up; the interceptor also sets userid,
     * replacing any existing value.
     */
    @GET("v1/social/followers")
    fun getFollowers(@Query("userid") userId: String): Observable<UserListResponse>

    /**
     * FlapClient.getCommunities unwraps this answer to its results list.
     */
    @GET("v1/social/communities")
    fun getCommunities(): Observable<MagazineListResponse>

    /**
     * A null target leaves the form empty.
     */
    @FormUrlEncoded
    @POST("v1/social/joinGroup")
    fun joinCommunityGroup(@Field("target") joinTarget: String?): Observable<FlipboardBaseResponse>

    /**
     * A null sectionId omits the section parameter.
     */
    @GET("v1/static/contentGuide")
    fun getContentGuide(@Query("section") sectionId: String?): Observable<ContentGuideResponse>

    /**
     * Each id becomes its own oid query parameter, so two ids produce oid=x&oid=y.
     */
    @GET("v1/social/commentary")
    fun getCommentary(@Query("oid") userIds: List<String>): Observable<CommentaryResult>

    /** A named static JSON file; the cache headers let the server answer 304. */
    @GET("v1/static/{name}")
    fun fetchStaticFile(@Path("name") name: String, @Query("lang") language: String?, @Query("locale") locale: String?,
                        @Header("If-None-Match") etag: String?, @Header("If-Modified-Since") lastModified: String?): Observable<Response<ResponseBody>>
}
