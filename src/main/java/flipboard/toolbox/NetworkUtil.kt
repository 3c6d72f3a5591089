/*
 * Looks up the active network and classifies it; isWifi and isMobile first require isConnected, so
 * a null or disconnected info makes all three checks false.
 */
package flipboard.toolbox

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo

/** The current network connection. */
object NetworkUtil {
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getNetworkInfo(context: Context): NetworkInfo? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return cm?.activeNetworkInfo
    }

    @JvmStatic
    @Suppress("DEPRECATION")
    fun isConnected(info: NetworkInfo?): Boolean = info != null && info.isConnected

    /**
     * Ethernet also counts as wifi; the info!! cannot fail here because isConnected has already
     * proved info non-null.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isWifi(info: NetworkInfo?): Boolean = isConnected(info) &&
        (info!!.type == ConnectivityManager.TYPE_WIFI || info.type == ConnectivityManager.TYPE_ETHERNET)

    @JvmStatic
    @Suppress("DEPRECATION")
    fun isMobile(info: NetworkInfo?): Boolean = isConnected(info) && info!!.type == ConnectivityManager.TYPE_MOBILE
}
