/*
 * Keeps one lazily built disk cache and an OkHttpClient that stores responses in it, and fetches a
 * URL's bytes, checks a URL, or gets a response body, either blocking or wrapped in Rx. The cache
 * directory comes from the global "cache_location" preference, falling back from external to
 * internal storage, and the location not chosen is deleted in the background. The no-client
 * overloads use the cached client; the others take the caller's client. Most failures are printed
 * and turned into null, false or an empty stream, but the two-argument fetchBytesAsync raises an
 * error instead.
 */
package flipboard.util

import android.content.Context
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import flipboard.service.FlipboardManager
import flipboard.service.globalSharedPrefs
import flipboard.toolbox.IdUtil
import flipboard.toolbox.RxUtil
import flipboard.toolbox.messaging.EmptySubscriber
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import rx.Observable
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Holds the download cache and the OkHttpClient that uses it, and fetches URLs through them.
 */
object NetworkCache {

    /**
     * Built on first use, by clientWithCache or clearCache; it reads FlipboardManager.instance, so
     * the manager must already exist.
     */
    private val downloadCache: Cache by lazy {
        val context = FlipboardManager.instance.appContext
        val prefs = globalSharedPrefs
        var cacheLocation = prefs.getString("cache_location", "external")

        // Get the cache directory from the CacheLocation preference, falling back to internal storage.
        var cacheDir = getCacheDir(context, cacheLocation)
        // Only "external" falls back to internal storage; getCacheDir returns null for any other
        // preference value.
        if (cacheDir == null && cacheLocation == "external") {
            cacheLocation = "internal"
            cacheDir = getCacheDir(context, cacheLocation)
        }

        // Clean up the old cache location
        RxUtil.background(Observable.empty<Any>()).doOnCompleted({
            try {
                // Whichever location was finally chosen, the other one is deleted, so changing the
                // preference throws away the old cache contents; any failure is only printed.
                if ("internal" == cacheLocation) {
                    IdUtil.delete(getCacheDir(context, "external"))
                } else {
                    IdUtil.delete(getCacheDir(context, "internal"))
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }).subscribe()

        // 32 * 1024 * 1024L gives 33,554,432 bytes as the cache's size limit.
        Cache(cacheDir, 32 * 1024 * 1024.toLong()) // 32MiB
    }

    private val clientWithCache: OkHttpClient by lazy {
        FlipboardManager.instance.networkManager.httpClient.newBuilder().run {
            // AppInterceptor is added first and RequestUrlInterceptor second, so each request
            // passes through them in that order.
            interceptors().add(AppInterceptor())
            addInterceptor(RequestUrlInterceptor)
            cache(downloadCache)
            build()
        }
    }

    @JvmStatic
    fun getCacheDir(context: Context, cacheLocation: String): File? {
        // Get the cache directory from the CacheLocation preference.
        if ("external" == cacheLocation) {
            // The external directory is used only if it exists and can be read; otherwise the
            // method ends by returning null.
            val externalCacheDir = context.getExternalFilesDir("download-cache")
            if (externalCacheDir != null && externalCacheDir.canRead()) {
                return externalCacheDir
            }
        } else if ("internal" == cacheLocation) {
            return context.getDir("download-cache", Context.MODE_PRIVATE)
        }
        return null
    }

    @JvmStatic
    fun fetchBytesAsync(url: String): Observable<android.util.Pair<ByteArray, String>> {
        // A failed fetch becomes an empty stream, so subscribers see completion with no value
        // instead of an error.
        return RxUtil.background(Observable.just(url)).flatMap { fetchBytes(it, clientWithCache)?.let { Observable.just(it) } ?: Observable.empty() }
    }

    @JvmStatic
    fun fetchBytesAsync(url: String, client: OkHttpClient): Observable<android.util.Pair<ByteArray, String>> {
        // Unlike the one-argument overload, a null result makes !! throw, and the stream reports
        // that as an error.
        return RxUtil.background(Observable.just(url)).map { url -> fetchBytes(url, client)!! }
    }

    @JvmStatic
    fun fetchBytesWithType(url: String, client: OkHttpClient): android.util.Pair<ByteArray, MediaType>? {
        var response: Response? = null
        try {
            // Returns null for an error status, a missing body, zero bytes or an IOException. The
            // exception is only printed.
            response = FirebasePerfOkHttpClient.execute(client.newCall(Request.Builder().cacheControl(CacheControl.FORCE_CACHE).url(url).build()))
            val body = response.body()
            // With FORCE_CACHE OkHttp never goes to the network; if nothing is cached it answers
            // with an unsuccessful response, so this returns null.
            if (body != null && response.isSuccessful) {
                val bytes = body.bytes()
                body.close()
                return if (bytes != null && bytes.isNotEmpty()) {
                    android.util.Pair(bytes, body.contentType())
                } else null
            }
        } catch (ioe: java.io.IOException) {
            ioe.printStackTrace()
        } finally {
            response?.close()
        }
        return null
    }

    @JvmStatic
    fun fetchBytesWithType(url: String): android.util.Pair<ByteArray, MediaType>? {
        return fetchBytesWithType(url, clientWithCache)
    }

    private fun fetchBytes(url: String, client: OkHttpClient): android.util.Pair<ByteArray, String>? {
        try {
            // No cache control is set, so this request may go to the network and, through
            // clientWithCache, store its response.
            val response = FirebasePerfOkHttpClient.execute(client.newCall(Request.Builder().url(url).build()))
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null) {
                    val bytes = body.bytes()
                    // If the body has no content type, toString() on the null value gives the
                    // string "null".
                    val contentType = body.contentType().toString()
                    body.close()
                    return android.util.Pair(bytes, contentType)
                }
            }
            // Reached only for an unsuccessful response or one with no body; a successful body is
            // closed above.
            response.close()
        } catch (ioe: java.io.IOException) {
            ioe.printStackTrace()
        }
        return null
    }

    @JvmStatic
    fun isReachable(url: String, client: OkHttpClient): Boolean {
        try {
            // Also FORCE_CACHE, so true means a successful cached response exists, without
            // contacting the server.
            val response = FirebasePerfOkHttpClient.execute(client.newCall(Request.Builder().cacheControl(CacheControl.FORCE_CACHE).url(url).build()))
            response.close()
            return response.isSuccessful
        } catch (e: java.io.IOException) {
            e.printStackTrace()
        }

        return false
    }

    @JvmStatic
    fun prefetchCounted(url: String, count: AtomicInteger, byteCount: AtomicLong) {
        fetchBytesAsync(url).subscribe(object : EmptySubscriber<android.util.Pair<ByteArray, String>>() {
            override fun onNext(bytesAndType: android.util.Pair<ByteArray, String>) {
                // Runs on the background thread that did the fetch; each success adds one to count
                // and its byte length to byteCount.
                count.incrementAndGet()
                byteCount.addAndGet(bytesAndType.first.size.toLong())
            }
        })
    }

    @JvmStatic
    fun fetchResponseAsync(url: String, client: OkHttpClient): Observable<ResponseBody?> {
        return RxUtil.background(Observable.just(url)).map { url: String ->
            try {
                // The body is returned unclosed, so the subscriber must close it; an IOException
                // yields null.
                FirebasePerfOkHttpClient.execute(client.newCall(Request.Builder().url(url).build())).body()
            } catch (e: java.io.IOException) {
                e.printStackTrace()
                null
            }
        }
    }

    @JvmStatic
    fun clearCache() {
        // Calling this first builds the cache, which starts the cleanup of the other location.
        downloadCache.evictAll()
    }

}
