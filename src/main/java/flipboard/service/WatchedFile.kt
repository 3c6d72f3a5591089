/*
 * Keeps a local cached copy of a remote JSON file and hands its bytes to registered listeners. The
 * source is either a known flap static file, fetched through flapClient, or an http URL, fetched
 * with OkHttp. prepareFile picks the cache file, and the object counts as ready when that file or
 * a bundled asset exists. fetch decides from connectivity, the paused state and the file's age
 * whether to go to the network. saveResponse stores the body and the ETag and Last-Modified values
 * used for the next conditional request. A successful fetch delivers to listeners and posts to
 * readySubject; a failure schedules a retry on the shared timer.
 */
package flipboard.service

import android.support.v4.util.ArrayMap
import android.util.Pair
import flipboard.app.LocaleUtil
import flipboard.toolbox.IdUtil
import flipboard.toolbox.RxUtil
import flipboard.toolbox.messaging.AdHistory
import flipboard.toolbox.messaging.ObserverAdapter
import flipboard.util.Log
import okhttp3.Call
import okhttp3.Headers
import okhttp3.Request
import okhttp3.ResponseBody
import okio.Okio
import retrofit2.Response
import rx.Observable
import rx.functions.Func1
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.util.Arrays
import java.util.Locale
import java.util.TimerTask

/**
 * Represents a remote json file on the server, alongside a locally cached copy. Takes care to download the latest version in the background.
 * Store an instance of WatchedFile and add listeners to it to get updates when the remote file changes.
 */
class WatchedFile {

    /**
     * Set by prepareFile; in fetch it chooses between flapClient and a plain OkHttp call.
     */
    private var isFlap: Boolean = false
    val source: String
    /**
     * addListener skips duplicates; deliverToListeners walks this list from the last entry to the
     * first.
     */
    internal val listeners = mutableListOf<WatchedFile.Listener>()
    /**
     * Non-null while a retry is pending, so at most one retry is queued; the task clears it after
     * its fetch.
     */
    private var refreshTask: TimerTask? = null
    /**
     * Assigned in prepareFile, which the constructor calls, so every other method sees it set.
     */
    lateinit var localFile: File
        private set
    /**
     * notifyReady posts to this after each delivery; ServiceRegistry reloads from those posts.
     */
    val readySubject = AdHistory<WatchedFile>()

    /**
     * True when a downloaded or bundled copy can be read; changed only through setReady, which
     * wakes waitUntilReady.
     */
    @JvmField var ready = false
    /**
     * Set by markStale to let the next fetch go ahead while the network manager is paused; fetch
     * clears it at the end.
     */
    var skipNextFetch = false

    val readyObservable: Observable<WatchedFile>
        get() = readySubject.asObservable()

    /**
     * An IOException thrown from onContent makes the caller delete the local copy and retry in 2
     * s.
     */
    interface Listener {
        @Throws(IOException::class)
        fun onContent(path: String, bytes: ByteArray, notModified: Boolean)

        fun onFailure(message: String)

        // Called only on the flap path, when saveResponse got status 418.
        fun onServiceDown(message: String?)
    }

    /**
     * prepareFile throws IllegalArgumentException for a source that is neither a flap static file
     * nor starts with "http".
     */
    internal constructor(source: String) {
        this.source = source
        prepareFile()
    }

    /** Works out the local cache file for the source and whether a local copy is available. */
    private fun prepareFile() {
        val manager = FlipboardManager.instance
        var fileName = source
        isFlap = Flap.isStaticFile(source)
        if (isFlap) {
            if (!Flap.isStaticFile(source)) {
                throw IllegalArgumentException("flap static files must be one of Flap." + flapStaticFiles)
            }
            val prefs = FlipboardManager.sharedPrefs
            val locale = LocaleUtil.locale
            var language: String? = Flap.getLanguage(Locale.getDefault().language, locale)
            val fileLocale: String?
            if (source == "contentGuide.json") {
                language = prefs.getString("content_guide_language", language)
                fileLocale = LocaleUtil.contentGuideLocale ?: locale
            } else {
                fileLocale = locale
            }
            // For example "config.json" with language "en", locale "en_US" and static file version
            // 3 becomes "config.json-en-en_US-3", so a change in any of these maps to a different
            // cache file, which then has to be downloaded.
            fileName = source + "-" + language + "-" + fileLocale + "-" + FlipboardManager.instance.flapClient.staticFileVersion
        } else if (!fileName.startsWith("http")) {
            throw IllegalArgumentException("Remote watched files must be either static flap files or valid urls. This is neither: " + fileName)
        }
        // The cache file name is the hash of fileName plus "_1", placed in staticFilesDir.
        localFile = File(manager.staticFilesDir, IdUtil.hash(fileName) + "_1")
        // A bundled asset counts as ready even before anything has been downloaded.
        setReady(localFile.exists() || bundledPaths.containsKey(source))
    }

    fun addListener(listener: WatchedFile.Listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }

        // Only a listener added while ready gets the local bytes straight away, with notModified
        // false; otherwise it waits for the next delivery.
        if (ready) {
            try {
                val value = readLocalBytes()
                if (value != null) {
                    setReady(true)
                    listener.onContent(source, value, false)
                } else {
                    listener.onFailure("missing local file for: " + source)
                }
            } catch (e: IOException) {
                // The IOException can only come from onContent, so a listener rejecting the
                // content deletes the cache.
                discardLocalCopy(e)
            }

        }
    }

    fun removeListener(listener: WatchedFile.Listener) {
        listeners.remove(listener)
    }

    /** Re-prepare local file, and fetch from server */
    fun reload() {
        // Recomputes the cache file name, for example after a language change, then fetches and
        // delivers.
        prepareFile()
        fetch(true)
    }

    /** Fetch from server */
    fun refresh() {
        // Clearing ready makes fetch go to the network even when the file is fresh. deliver=true
        // still hands the local copy to listeners if no fetch happens.
        setReady(false)
        fetch(true)
    }

    fun markStale() {
        // This does not change the staleness check; it only lets the next fetch ignore the paused
        // network state.
        skipNextFetch = true
    }

    /** Fetch from server if the local copy is missing or stale */
    fun checkForUpdates() {
        // deliver=false: nothing reaches listeners unless a fetch actually runs.
        fetch(false)
    }

    /**
     * Must be synchronized to call wait. The loop handles early wakeups by waiting only for the
     * time left of the 20 s limit, and it returns without error on timeout even if ready is still
     * false.
     */
    @Synchronized
    @Throws(InterruptedException::class)
    fun waitUntilReady() {
        var now = System.currentTimeMillis()
        val timeout = 20000
        val end = now + timeout
        while (now < end && !ready) {
            (this as java.lang.Object).wait(end - now)
            now = System.currentTimeMillis()
        }
    }

    @Synchronized
    private fun setReady(ready: Boolean) {
        val wasReady = this.ready
        this.ready = ready

        // Waiters are woken only when the value flips.
        if (wasReady != ready) {
            //noinspection ObjectNotifyWithoutNonLibraryWait
            (this as java.lang.Object).notifyAll()
        }
    }

    fun fetch(deliver: Boolean) {
        val connected = FlipboardManager.instance.networkManager.isConnected()
        // skipNextFetch overrides the paused state for this one call.
        val paused = FlipboardManager.instance.networkManager.paused && !skipNextFetch
        var maxAgeMs = FlipboardManager.getStaticFileMaxAge()
        if (FlipboardManager.instance.networkManager.isMetered()) {
            // On a metered network the max age is at least 24 h: a 1 h setting becomes 86,400,000
            // ms.
            maxAgeMs = Math.max(maxAgeMs, 24 * 60 * 60 * 1000L)
        }
        // File.lastModified returns 0 for a missing file, so a file that was never downloaded
        // always counts as stale.
        val stale = System.currentTimeMillis() - localFile.lastModified() >= maxAgeMs
        // The network is used only when connected, not paused, and the copy is missing or stale;
        // otherwise only deliver decides whether listeners hear anything.
        if (connected && !paused && (!ready || stale)) {
            // Only known flap static files and urls can be fetched.
            val isValid = if (isFlap) {
                // A source accepted by Flap.isStaticFile is still rejected here unless it is in
                // flapStaticFiles, and fetch then throws.
                if (flapStaticFiles.contains(source)) {
                    true
                } else {
                    WatchedFile.log.error("flap static files must be one of Flap.{SECTIONS,SERVICES,CONFIG,POPULAR_SEARCHES}_JSON")
                    false
                }
            } else if (source.startsWith("http")) {
                true
            } else {
                WatchedFile.log.error("Remote watched files must be either static flap files or valid urls. This is neither: " + source)
                false
            }

            if (!isValid) {
                throw IllegalArgumentException("Illegal static file: " + source)
            }

            // Both values are null when there is no local file, so the request becomes
            // unconditional.
            val headers = getCacheHeaders()
            val etag = headers.first
            val lastModifiedDate = headers.second

            if (isFlap) {
                val flapObservable = FlipboardManager.instance.flapClient.fetchStaticFile(source, etag, lastModifiedDate)
                val respObs = flapObservable.map(Func1<Response<ResponseBody>, Boolean> { response ->
                    WatchedFile.saveResponse(response.code(), response.body(), response.headers(), this@WatchedFile)
                })

                respObs.subscribe(object : ObserverAdapter<Boolean>() {
                    override fun onNext(t: Boolean) {
                        WatchedFile.log.info("%s: ready", source)

                        // saveResponse returns false for a 304, so listeners get notModified=true
                        // and the unchanged local bytes.
                        deliverToListeners(!t)
                        notifyReady()
                    }

                    override fun onError(e: Throwable) {
                        // After a 418, listeners get onServiceDown and the retry waits 60 s. Other
                        // errors retry after 5 s with no usable copy, or after 60 s when one
                        // exists.
                        var timeout = 5000L
                        if (e is Flap.ServiceDownForMaintenanceException) {
                            for (listener in listeners) {
                                listener.onServiceDown(e.message)
                            }

                            timeout = 60 * 1000L
                        } else {
                            log.debug("failed to load %s: %s", source, e.message)

                            if (ready) {
                                timeout = 60 * 1000L
                            }
                        }

                        scheduleRefresh(timeout)
                    }
                })

            } else {
                val flapClient = FlipboardManager.instance.flapClient
                val builder = Request.Builder()
                if (etag != null) {
                    builder.header("If-None-Match", etag)
                }
                if (lastModifiedDate != null) {
                    builder.header("If-Modified-Since", lastModifiedDate)
                }
                builder.url(source)
                // Adding the flap interceptor to a builder copy leaves the shared client
                // unchanged.
                val clone = FlipboardManager.instance.networkManager.client.newBuilder()
                clone.interceptors().add(flapClient.interceptor)
                val req = Observable.just(clone.build().newCall(builder.build()))
                // The blocking execute() runs inside map, after subscribeOnIo has been applied to
                // the stream.
                val repeatableReq = RxUtil.subscribeOnIo(req).map(Func1<Call, okhttp3.Response> { call -> call.execute() })

                val respObs = repeatableReq.map(Func1<okhttp3.Response, Boolean> {
                    WatchedFile.saveResponse(it.code(), it.body(), it.headers(), this@WatchedFile)
                })

                respObs.subscribe(object : ObserverAdapter<Boolean>() {
                    override fun onNext(t: Boolean) {
                        WatchedFile.log.info("%s: ready", source)

                        deliverToListeners(!t)
                        notifyReady()
                    }

                    override fun onError(e: Throwable) {
                        WatchedFile.log.debug("failed to load %s: %s", source, e.message)
                        // Same timing as the flap path apart from the maintenance case: 5 s
                        // without a usable copy, 60 s with one.
                        val timeout = if (ready) 60 * 1000L else 5000L

                        scheduleRefresh(timeout)
                    }
                })

            }
        } else if (deliver) { // deliver from the local copy without fetching
            log.debug("not fetching %s: ready=%s", source, ready, true)

            // Nothing was fetched, so listeners are told the content is not modified.
            deliverToListeners(true)
            notifyReady()
        }

        // Cleared whatever branch ran, so markStale affects one fetch only.
        skipNextFetch = false
    }

    /**
     * A downloaded file takes precedence over the bundled asset. Returns null when neither exists
     * or reading fails.
     */
    fun readLocalBytes(): ByteArray? {
        try {
            var inputStream: InputStream? = null
            if (localFile.exists()) {
                log.debug("Reading from downloaded version for $source")
                inputStream = FileInputStream(localFile)
            } else if (bundledPaths.containsKey(source)) {
                log.debug("Reading bundled version for $source")
                val path = bundledPaths[source]
                inputStream = FlipboardManager.instance.assets.open(path)
            }

            try {
                if (inputStream != null) {
                    // The buffer is sized with available() and filled with readFully, which throws
                    // EOFException, an IOException, if fewer bytes arrive; that case returns null.
                    val b = ByteArray(inputStream.available())
                    try {
                        DataInputStream(inputStream).readFully(b)
                        return b
                    } finally {
                        inputStream.close()
                    }
                } else {
                    log.error("failed to load %s", source)
                }
            } catch (e: IOException) {
                log.error("failed to load %s", source)
            }

        } catch (ex: IOException) {
            log.error("failed to load %s", source)
        }

        return null
    }

    fun notifyReady() {
        // setReady runs before the post, so subscribers see ready as true.
        setReady(true)
        readySubject.post(this)
    }

    fun deliverToListeners(notModified: Boolean) {
        // The file is read once, and every listener receives the same array.
        val value = readLocalBytes()
        try {
            setReady(true)
            var ii = listeners.size - 1
            while (ii >= 0) {
                val l = listeners!![ii]
                // A null read sends onFailure to each listener instead of content.
                if (value == null) {
                    l.onFailure("failed to load file: " + source)
                } else {
                    l.onContent(source, value, notModified)
                }
                ii--
            }
        } catch (ex: IOException) {
            // An IOException from one listener stops delivery to the listeners not yet called
            // (those earlier in the list) and discards the cache.
            discardLocalCopy(ex)
        }

    }

    @Synchronized private fun scheduleRefresh(timeout: Long) {
        // Does nothing while the network manager is paused or a retry is already queued.
        if (!FlipboardManager.instance.networkManager.paused && refreshTask == null) {

            val task = object : TimerTask() {
                override fun run() {
                    // deliver=false, so a retry delivers only if it actually downloads.
                    fetch(false)
                    synchronized(this@WatchedFile) {
                        refreshTask = null
                    }
                }
            }

            refreshTask = task

            FlipboardManager.instance.timer.schedule(task, timeout)

        }
    }

    private fun discardLocalCopy(e: IOException) {
        // Clearing ready and deleting the download makes readLocalBytes fall back to the bundled
        // asset, if one exists, until a retry in 2 s fetches again.
        Log.main.error("Removing local copy of remote %s: exception=%E", source, e)
        setReady(false)
        localFile.delete()
        scheduleRefresh(2000)
    }

    /**
     * Per-source preference key: saveResponse writes it and getCacheHeaders reads it.
     */
    private fun etagKey(): String {
        return "ETag-" + source
    }

    private fun lastModifiedKey(): String {
        return "LastModified-" + source
    }

    fun getCacheHeaders(): Pair<String?, String?> {
        val etagKey = etagKey()
        val lastModifiedKey = lastModifiedKey()

        var etag: String? = null
        var lastModifiedDate: String? = null

        // Sending validators without a file could return a 304 with nothing to serve.
        if (localFile.exists()) { // don't use caching headers unless there's a local copy of the file
            etag = FlipboardManager.sharedPrefs.getString(etagKey, null)
            lastModifiedDate = FlipboardManager.sharedPrefs.getString(lastModifiedKey, null)
        }

        return Pair(etag, lastModifiedDate)
    }

    companion object {

        /**
         * The only flap sources fetch accepts.
         */
        val flapStaticFiles: List<String> = Arrays.asList("contentGuide.json", "services.json", "config.json", "dynamicStrings.json",
                "trendingSearches.json", "externalLibraryFeeds.json", "apiClients.json", "firstLaunchFeedDirect.json",
                "briefing-category-map.json")
        val log: Log = FlipboardManager.instance.log

        /**
         * Maps a source to an asset path. readLocalBytes uses it when nothing is downloaded, and
         * prepareFile counts it as ready.
         */
        private val bundledPaths: MutableMap<String, String> = ArrayMap<String, String>()

        init {
            bundledPaths.put("config.json", "config/config.json")
            bundledPaths.put("dynamicStrings.json", "config/dynamicStrings.json")
            bundledPaths.put("services.json", "config/services.json")
            bundledPaths.put("briefing-category-map.json", "briefing-category-map.json")
        }

        /**
         * Returns true only when a new body was stored. A 304 just touches the file so it counts
         * as fresh for another max-age period. Status 418 throws ServiceDownForMaintenanceException;
         * any other non-200 status, or a missing body, throws an Error. Those and a failed write
         * reach the subscriber's onError.
         */
        fun saveResponse(status: Int, body: ResponseBody?, headers: Headers, target: WatchedFile): Boolean {
            var success = false

            val localFile = target.localFile
            // The body goes to a ".new" file first, so a failed read leaves the existing localFile
            // as it was.
            val tempFile = File(localFile.toString() + ".new")
            try {
                if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    // Touching the modified time restarts the staleness clock that fetch checks.
                    localFile.setLastModified(System.currentTimeMillis())
                } else if (status == 418) {
                    val reason = headers.get("X-Flipboard-Reason")
                    // The X-Flipboard-Reason header, when present, becomes the message passed on
                    // to onServiceDown.
                    throw Flap.ServiceDownForMaintenanceException(if (reason != null) reason else "service down for maintenance")
                } else if (status != HttpURLConnection.HTTP_OK || body == null) {
                    val errorMessage = if (body != null) "unexpected http response: " + body.toString() else "unexpected http response"
                    throw Error(errorMessage)
                } else {
                    val bs = Okio.sink(tempFile)
                    try {
                        body.source().readAll(bs)
                    } finally {
                        bs.close()
                    }

                    if (localFile.exists()) {
                        // The old file is removed before the rename; if renameTo then fails, an
                        // Error is thrown and no local copy is left.
                        localFile.delete()
                    }

                    if (!tempFile.renameTo(localFile)) {
                        throw Error("couldn't rename " + tempFile + " to " + localFile)
                    }

                    // Validators are stored only after the new file is in place, and a header
                    // missing from the response removes the old stored value so it is not sent
                    // with the next request.
                    val editor = FlipboardManager.sharedPrefs.edit()
                    val lastModified = headers.get("Last-Modified")
                    if (lastModified != null) {
                        editor.putString(target.lastModifiedKey(), lastModified)
                    } else {
                        editor.remove(target.lastModifiedKey())
                    }

                    val etag = headers.get("Etag")
                    if (etag != null) {
                        editor.putString(target.etagKey(), etag)
                    } else {
                        editor.remove(target.etagKey())
                    }

                    editor.apply()

                    success = true
                }
            } catch (e: IOException) {
                // An IOException is logged and passed on, so it is not taken for a 304.
                e.printStackTrace()
                throw e
            } finally {
                // The body is closed on every path, including thrown errors.
                body?.close()
            }

            return success
        }
    }
}
