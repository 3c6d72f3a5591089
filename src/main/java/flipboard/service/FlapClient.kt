package flipboard.service

import android.os.Build
import flipboard.collect.JsonParser
import flipboard.model.BoardsResponse
import flipboard.model.Magazine
import flipboard.model.flapresponse.SectionSearchResponse
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import rx.Observable
import java.util.Locale

/**
 * The content API client: the Retrofit [api] over an OkHttp client that adds the common
 * parameters, plus the calls that several screens share.
 *
 * The base URL is the setting [BASE_URL_KEY]; it is read again for every request, so a changed
 * setting applies at once.
 */
class FlapClient(private val manager: FlipboardManager, baseClient: OkHttpClient) {

    /** Version of the static files; part of their cache names, so a new version is fetched anew. */
    val staticFileVersion: Int = 1

    /** "aphone" or "atablet": the client kind the server tailors its answers to. */
    val deviceName: String
        get() = if (manager.isTablet) "atablet" else "aphone"

    val deviceModel: String
        get() = Build.MODEL ?: "unknown"

    /** The app version sent as "ver". */
    val urlVersion: String
        get() = FlipboardManager.versionName()

    /** Adds the parameters every content API request carries. */
    val interceptor = Interceptor { chain ->
        val request = chain.request()
        val builder = request.url().newBuilder()
        manager.udid?.let { builder.setQueryParameter("udid", it) }
        manager.tuuid?.let { builder.setQueryParameter("tuuid", it) }
        val url = builder
                .setQueryParameter("userid", manager.user.uid)
                .setQueryParameter("ver", urlVersion)
                .setQueryParameter("device", deviceName)
                .setQueryParameter("locale", Locale.getDefault().toString())
                .build()
        chain.proceed(request.newBuilder().url(url).build())
    }

    /** Points each request at the current base URL setting. */
    private val baseUrlInterceptor = Interceptor { chain ->
        val request = chain.request()
        val current = HttpUrl.parse(baseUrl())
        val built = HttpUrl.parse(builtBaseUrl)
        val url = request.url()
        if (current == null || built == null || current == built || !url.toString().startsWith(builtBaseUrl)) {
            chain.proceed(request)
        } else {
            val rewritten = HttpUrl.parse(current.toString() + url.toString().substring(builtBaseUrl.length)) ?: url
            chain.proceed(request.newBuilder().url(rewritten).build())
        }
    }

    private val builtBaseUrl: String = baseUrl()

    val httpClient: OkHttpClient = baseClient.newBuilder()
            .addInterceptor(baseUrlInterceptor)
            .addInterceptor(interceptor)
            .build()

    val api: FlapApi = Retrofit.Builder()
            .baseUrl(builtBaseUrl)
            .client(httpClient)
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(JsonParser.getGson()))
            .build()
            .create(FlapApi::class.java)

    /** The content API base URL, always with a trailing slash. */
    fun baseUrl(): String {
        val value = manager.sharedPrefs.getString(BASE_URL_KEY, null)?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE_URL
        return if (value.endsWith("/")) value else "$value/"
    }

    /** A named static file (see [WatchedFile.flapStaticFiles]) in the user's language and locale. */
    fun fetchStaticFile(name: String, etag: String?, lastModified: String?): Observable<Response<ResponseBody>> {
        val locale = Locale.getDefault()
        return api.fetchStaticFile(name, Flap.getLanguage(locale.language, locale.toString()), locale.toString(), etag, lastModified)
    }

    /** The same Retrofit interface as [api]; some screens name it so. */
    val service: FlapApi
        get() = api

    /** Refreshes the section's feed; emits whether a refresh was started. */
    fun refreshSection(section: Section): Observable<Boolean> = Observable.fromCallable { FeedUpdater.refreshSection(section, false) }

    /** The user's boards. */
    fun getBoards(): Observable<BoardsResponse> = api.getBoards()

    /** The board behind the section. */
    fun getBoards(section: Section): Observable<BoardsResponse> = api.getBoardInfo(section.boardId)

    /** The community groups the user belongs to. */
    fun getCommunities(): Observable<List<Magazine>> = api.getCommunities().map { it.results }

    fun searchSections(query: String, categories: String?): Observable<SectionSearchResponse> = api.searchSections(query, categories)

    companion object {
        /** Setting that holds the content API base URL. */
        const val BASE_URL_KEY = "flap_baseurl"
        const val DEFAULT_BASE_URL = "https://api.newsreader.invalid/"
    }
}
