package flipboard.usage

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import flipboard.abtest.ExperimentManager
import flipboard.service.FlipboardManager
import flipboard.toolbox.NetworkUtil
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageManager
import okhttp3.OkHttpClient
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.util.UUID

/**
 * The app's usage manager: events go as deflated, form-encoded JSON to the usage URL setting
 * [USAGE_URL_KEY]. Making one makes it the instance and uploads what an earlier run cached.
 */
class UsageTracker(context: Context, httpClient: OkHttpClient) : UsageManager(
    context,
    httpClient,
    { event -> sendToFirebase(context, event) }
) {
    private val appContext: Context = context.applicationContext ?: context

    override val sessionId: String = UUID.randomUUID().toString()

    override val udid: String?
        get() = FlipboardManager.instance.udid

    override val userId: Long
        get() = FlipboardManager.instance.user.uid?.toLongOrNull() ?: 0L

    override val version: String = run {
        val info = try {
            appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        } catch (e: Exception) {
            null
        }
        @Suppress("DEPRECATION")
        constructAppVersionString(info?.versionName ?: "0", info?.versionCode ?: 0, false, false)
    }

    override val productType: UsageEvent.ProductType = UsageEvent.ProductType.flipboard

    /** The experiments and groups this install is in (e.g. "244_1,246_1"), sent as ab_tests. */
    override val runningExperiments: String?
        get() = ExperimentManager.runningExperiments.takeIf { it.isNotEmpty() }

    override val network: String?
        get() {
            val info = NetworkUtil.getNetworkInfo(appContext)
            return when {
                NetworkUtil.isWifi(info) -> "wifi"
                NetworkUtil.isMobile(info) -> "mobile"
                NetworkUtil.isConnected(info) -> "other"
                else -> "none"
            }
        }

    /** The usage endpoint: the setting, or the default when it is unset or blank. */
    override val usageUrl: String
        get() = FlipboardManager.instance.sharedPrefs.getString(USAGE_URL_KEY, null)
            ?.takeIf { it.isNotBlank() } ?: DEFAULT_USAGE_URL

    override fun isNetworkAvailable(): Boolean = NetworkUtil.isConnected(NetworkUtil.getNetworkInfo(appContext))

    init {
        current = this
        networkBecameAvailable()
    }

    override fun serialize(value: Any): String = gson.toJson(value)

    override fun serialize(value: Any, stream: OutputStream) {
        stream.write(serialize(value).toByteArray(Charsets.UTF_8))
    }

    /** Reads the events of the cache: JSON objects one after another, batches on their own lines. */
    override fun readValues(input: InputStream): List<UsageEvent> {
        val result = ArrayList<UsageEvent>()
        val reader = JsonReader(InputStreamReader(input, Charsets.UTF_8))
        reader.isLenient = true
        try {
            while (reader.peek() != JsonToken.END_DOCUMENT) {
                gson.fromJson<UsageEvent>(reader, UsageEvent::class.java)?.let { result.add(it) }
            }
        } catch (e: Exception) {
            // a torn write at the end of the file loses only the events after it
        }
        return result
    }

    /**
     * Stamps the events and writes them straight to the cache file, for the next start to upload;
     * used where the process may end at once (a crash).
     */
    fun track(events: List<UsageEvent>) {
        for (event in events) {
            event.fillProperties(this)
        }
        addToCache(events)
    }

    companion object Tracker {
        /** Setting that holds the usage endpoint URL. */
        const val USAGE_URL_KEY = "usage_url"
        const val DEFAULT_USAGE_URL = "https://usage.newsreader.invalid/v1/usage"

        private val gson = Gson()

        private var current: UsageTracker? = null

        /** The tracker made at start-up; throws before that. */
        val instance: UsageTracker
            @JvmName("currentInstance") get() = current ?: throw IllegalStateException("UsageTracker not created yet")

        @JvmStatic
        fun getInstance(): UsageTracker = instance

        private fun sendToFirebase(context: Context, event: UsageEvent) {
            val name = listOfNotNull(event.event_category?.name, event.event_action?.name).joinToString("_")
            val params = Bundle()
            for ((key, value) in event.event_data) {
                when (value) {
                    is Number -> params.putDouble(key, value.toDouble())
                    else -> params.putString(key, value.toString())
                }
            }
            FirebaseAnalytics.getInstance(context).logEvent(name, params)
        }
    }
}
