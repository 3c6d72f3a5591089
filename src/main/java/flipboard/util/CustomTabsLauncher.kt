package flipboard.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.customtabs.CustomTabsClient
import android.support.customtabs.CustomTabsIntent

/** Opens web pages in a browser's custom tab. */
object CustomTabsLauncher {
    /**
     * Opens the page in a custom tab of a browser that offers them, with the referrer; without such
     * a browser it runs [fallback] instead.
     */
    @JvmStatic
    fun launch(activity: Activity, customTabsIntent: CustomTabsIntent, uri: Uri, referrer: String?, fallback: () -> Unit) {
        val browser = CustomTabsClient.getPackageName(activity, null)
        if (browser == null) {
            fallback()
            return
        }
        customTabsIntent.intent.setPackage(browser)
        if (referrer != null) {
            customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse(referrer))
        }
        customTabsIntent.launchUrl(activity, uri)
    }
}
