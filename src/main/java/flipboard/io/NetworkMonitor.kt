package flipboard.io

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkInfo
import flipboard.service.NetworkStats
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * The device's network state as the app sees it: connected or not, the kind of connection, and
 * the user's mobile data setting ("mobile_data_use": "enabled", "ondemand" or "low"). Also holds
 * the app's shared OkHttp client.
 */
class NetworkMonitor(private val context: Context, private val prefs: SharedPreferences) {

    /** While paused (set by debug settings) no background fetch starts. */
    @Volatile
    var paused = false

    /** Number of requests the user is waiting on right now. */
    val userRequestCount = AtomicInteger(0)

    /** The app's base HTTP client; other clients are built from it. */
    val client: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()

    /** The same client as [client]. */
    val httpClient: OkHttpClient
        get() = client

    private val connectivityManager: ConnectivityManager?
        get() = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

    @Suppress("DEPRECATION")
    private fun activeNetwork(): NetworkInfo? = connectivityManager?.activeNetworkInfo

    @Suppress("DEPRECATION")
    fun isConnected(): Boolean = activeNetwork()?.isConnected == true

    /** Connected, and not paused. */
    fun isNetworkAvailable(): Boolean = isConnected() && !paused

    /** [WIFI], [MOBILE] or [NONE]. */
    @Suppress("DEPRECATION")
    fun getConnectionType(): Int {
        val info = activeNetwork()
        return when {
            info == null || !info.isConnected -> NONE
            info.type == ConnectivityManager.TYPE_WIFI || info.type == ConnectivityManager.TYPE_ETHERNET -> WIFI
            else -> MOBILE
        }
    }

    fun isWifi(): Boolean = getConnectionType() == WIFI

    /** A connection that may cost the user (mobile data or a metered hotspot). */
    fun isMetered(): Boolean = connectivityManager?.isActiveNetworkMetered ?: false || getConnectionType() == MOBILE

    private fun mobileDataUse(): String = prefs.getString(MOBILE_DATA_USE_KEY, MOBILE_DATA_ENABLED) ?: MOBILE_DATA_ENABLED

    /** On mobile data with the "on demand" setting: only what the user asks for is fetched. */
    fun isMobileDataOnDemand(): Boolean = !isWifi() && mobileDataUse() == MOBILE_DATA_ON_DEMAND

    /** On mobile data with the "low" setting: no autoplay, smaller downloads. */
    fun isLowDataMode(): Boolean = !isWifi() && mobileDataUse() == MOBILE_DATA_LOW

    /** Whether a background load may use the network now. */
    fun canUseNetwork(): Boolean = isNetworkAvailable() && !isMobileDataOnDemand()

    /** Counts a URL that a web view loaded. */
    fun trackUrl(url: String?) {
        if (url != null) {
            NetworkStats.trackNetworkUrl(url)
        }
    }

    companion object {
        const val NONE = 0
        const val WIFI = 1
        const val MOBILE = 2

        const val MOBILE_DATA_USE_KEY = "mobile_data_use"
        const val MOBILE_DATA_ENABLED = "enabled"
        const val MOBILE_DATA_ON_DEMAND = "ondemand"
        const val MOBILE_DATA_LOW = "low"
    }
}
