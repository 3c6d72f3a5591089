package flipboard.toolbox.usage

import android.content.Context

import flipboard.toolbox.Codec
import flipboard.toolbox.messaging.EmptySubscriber

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import rx.Observable
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject

/**
 * Queue manager for usage events. Events submitted within a short time window are batched into
 * a single request, and events that could not be sent are cached to a file so they can be
 * uploaded later.
 */
abstract class UsageManager protected constructor(
    context: Context,
    private val httpClient: OkHttpClient,
    private val sendToFirebase: (UsageEvent) -> Unit = {}
) {
    open val isChina = false
    open val udid: String? = null
    open val sessionId: String? = null
    open val userId = 0L
    abstract val version: String
    abstract val productType: UsageEvent.ProductType
    open val appMode: String? = null
    open val activatedVersion: String? = null
    open val runningExperiments: String? = null
    open val contentGuideEdition: String? = null
    // This throws unless overridden; upload reads it only for a non-empty batch while the network
    // is available.
    open val usageUrl: String
        get() = throw NotImplementedError("Must implement `usageUrl` and return valid URL!")

    open val networkOperatorName: String? = null
    open val network: String? = null
    open val fromBriefing: Boolean? = null
    open val referringCampaign: String? = null

    private val usageCacheFile = File(context.filesDir, "usage-events.json")
    val eventBus = SerializedSubject<UsageEvent, UsageEvent>(PublishSubject.create<UsageEvent>())
    val bytesTransferred = AtomicLong()
    val utcOffsetMinutes: Int

    init {
        val calendar = Calendar.getInstance()
        // Both offsets are in milliseconds; for example, -28,800,000 + 3,600,000 = -25,200,000 ms,
        // which gives -420 minutes. This is computed once, so later zone or DST changes are not
        // reflected.
        utcOffsetMinutes = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60 / 1000

        // group up usage events that occur within a fixed amount of time
        // batch them into a piped request and ship them off.
        val grouped = eventBus.debounce(GROUPING_TIME.toLong(), TimeUnit.MILLISECONDS)
        eventBus
            .buffer(grouped)
            .map { deflate(it) }
            .subscribe { upload(it.first, it.second) }
    }

    private fun deflate(list: List<UsageEvent>): Pair<List<UsageEvent>, ByteArray> {
        // The body is "data=" plus URL-encoded JSON, then deflated, matching the Content-Encoding
        // header set in upload.
        return Pair(
            list,
            Codec.deflate(("data=" + Codec.urlEncode(serialize(list))).toByteArray())
        )
    }

    /**
     * @param usageEvent the event to queue for upload
     * @param alsoSendToFirebase Whether to also send the event to Firebase
     */
    fun submit(usageEvent: UsageEvent, alsoSendToFirebase: Boolean) {
        // Firebase is called on the caller's thread, whatever the upload's outcome.
        eventBus.onNext(usageEvent)
        if (alsoSendToFirebase) {
            sendToFirebase(usageEvent)
        }
    }

    /**
     * Posts the given events to their usage URL.  If the upload fails, add them to the cache file
     * for resubmitting later.
     *
     * Events are split into groups based on timing windows and each group calls this
     * method with the result.
     */
    private fun upload(usageEvents: List<UsageEvent>, body: ByteArray) {
        // An empty cache yields an empty list here, so no request is sent.
        if (usageEvents.isNotEmpty()) {
            if (isNetworkAvailable()) {
                val request = Request.Builder()
                    .url(usageUrl)
                    .header("Content-Encoding", "deflate")
                    .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), body))
                    .build()
                startingUpload()
                httpClient.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, exception: IOException) {
                        // finishedUpload runs on both callback paths, so every startingUpload is
                        // matched.
                        finishedUpload()
                        addToCache(usageEvents)
                        // Caching must come before recycle, because addToCache serializes these
                        // same event objects.
                        UsageEvent.recycle(usageEvents)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        finishedUpload()
                        if (!response.isSuccessful) {
                            addToCache(usageEvents)
                        }
                        // OkHttp reports -1 for an unknown length, so clamping to 0 keeps the
                        // total from shrinking; a 512-byte request with an unknown response adds
                        // 512.
                        val requestLength = Math.max(0L, response.request().body()?.contentLength() ?: -1L)
                        val responseLength = Math.max(0L, response.body()?.contentLength() ?: -1L)
                        bytesTransferred.addAndGet(requestLength + responseLength)
                        UsageEvent.recycle(usageEvents)
                        // The response body is closed so OkHttp can release the connection.
                        response.body()?.close()
                    }
                })
            } else {
                addToCache(usageEvents)
                UsageEvent.recycle(usageEvents)
            }
        }
    }

    /**
     * Writes a series of serialized usage events out to the cache file, appending if there is already one.
     */
    @Synchronized
    protected fun addToCache(usageEvents: List<UsageEvent>) {
        // Called from OkHttp callback threads and the no-network path, so the lock stops batches
        // interleaving. Append mode keeps earlier batches, and each batch ends with a newline.
        FileOutputStream(usageCacheFile, true).use {
            for (event in usageEvents) {
                this.serialize(event, it)
            }
            // Add a newline at the end
            it.write('\n'.toInt())
        }
    }

    /**
     * Returns a list of all the cached usage events and deletes the cache file.
     * If the cache doesn't yet exist, this will return an empty list. Locked like addToCache, so
     * a batch appended while this reads is not deleted with the file.
     */
    @Synchronized
    private fun getAndEmptyCache(): List<UsageEvent> {
        if (usageCacheFile.exists()) {
            FileInputStream(usageCacheFile).use {
                val result = readValues(it).toList()
                // The file is deleted only after readValues returns, so if reading throws, the
                // cache is kept for the next attempt.
                usageCacheFile.delete()
                return result
            }
        } else {
            return listOf()
        }
    }

    /**
     * Reads serialized usage events in from the passed-in InputStream.
     */
    abstract fun readValues(input: InputStream): List<UsageEvent>

    open fun startingUpload() {}
    open fun finishedUpload() {}
    abstract fun serialize(value: Any): String
    abstract fun serialize(value: Any, stream: OutputStream)

    /**
     * Whether usage events can be uploaded right now; subclasses may override.
     */
    protected open fun isNetworkAvailable(): Boolean = true


    /**
     * Upload whatever usage events are in the cache.
     */
    fun networkBecameAvailable() {
        // Events that fail again are appended back to the cache by upload, ready for the next
        // call.
        if (isNetworkAvailable()) {
            Observable.just(null)
                .subscribeOn(Schedulers.io())
                .map { getAndEmptyCache() }
                .map { deflate(it) }
                .doOnNext { upload(it.first, it.second) }
                .subscribe(EmptySubscriber())
        }
    }

    companion object {
        /**
         * In milliseconds.
         */
        const val GROUPING_TIME = 1000

        @JvmStatic
        fun constructAppVersionString(
            versionName: String,
            build: Int,
            isBeta: Boolean,
            isDebug: Boolean
        ): String {
            // For example, ("4.2.1", 1234, true, false) gives "4.2.1-1234b"; debug wins over beta,
            // so ("4.2.1", 1234, true, true) gives "4.2.1-1234d".
            return versionName + "-" + build + (if (isDebug) "d" else if (isBeta) "b" else "")
        }
    }
}
