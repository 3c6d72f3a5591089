package flipboard.util

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.widget.ImageView
import android.widget.TextView
import flipboard.gui.FLChameleonImageView
import flipboard.service.FlipboardManager
import flipboard.service.User
import java.util.Locale

/**
 * Text direction by language, the look of controls over dark or light backgrounds, and a few
 * platform helpers used next to them.
 */
object LayoutDirections {
    private val rtlLanguages = setOf("ar", "fa", "he", "iw", "ur", "yi", "ps", "sd", "ug", "dv", "ku")

    /** Right-to-left for the languages written that way, else left-to-right. */
    @JvmStatic
    fun getLayoutDirection(language: String?): Int {
        val code = language?.substringBefore('-')?.substringBefore('_')?.lowercase(Locale.ROOT)
        return if (code != null && code in rtlLanguages) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
    }

    /** Whether the app was set to a language other than the device's. */
    @JvmStatic
    fun isUsingOwnLocale(): Boolean {
        val appLocale = FlipboardManager.instance.appContext.resources.configuration.locales[0]
        return appLocale.language != Locale.getDefault().language
    }

    /**
     * Draws the control white for dark backgrounds ([inverted]) or in its normal colour; with
     * [animate] the change fades in.
     */
    @JvmStatic
    fun setInverted(view: View, inverted: Boolean, animate: Boolean) {
        when (view) {
            is FLChameleonImageView -> view.setInverted(inverted)
            is ImageView -> if (inverted) view.setColorFilter(Color.WHITE) else view.clearColorFilter()
            is TextView -> view.setTextColor(if (inverted) Color.WHITE else Color.BLACK)
        }
        if (animate) {
            view.alpha = 0f
            view.animate().alpha(1f).setDuration(200L).start()
        }
    }

    /** Opens the address in the browser or the app that handles it. */
    @JvmStatic
    fun openUrl(context: Context, url: String, navFrom: String?) {
        ActivityUtils.openWebPage(context, null, url, navFrom)
    }

    /**
     * The file path of a shared URI: the URI itself for web addresses, the path of file URIs, and
     * the media store's path for content URIs; null when it has none.
     */
    @JvmStatic
    fun getPathFromUri(uri: Uri, context: Context): String? {
        return when (uri.scheme) {
            "http", "https" -> uri.toString()
            "file" -> uri.path
            "content" -> try {
                context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
                    val column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                    if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
                }
            } catch (e: Exception) {
                null
            }
            else -> null
        }
    }

    /**
     * Signs the user out of the service: drops its account (the user tells its listeners) and, for
     * the app's own account, the web cookies of the session. [notify] is kept for the callers.
     */
    @JvmStatic
    fun logOutOfService(user: User, context: Context, service: String, notify: Boolean) {
        user.removeAccount(service)
        if (service == "flipboard") {
            CookieManager.getInstance().removeAllCookies(null)
        }
    }

    @JvmStatic
    fun trace(name: String) = flipboard.util.trace(name)

    @JvmStatic
    fun check(name: String) = flipboard.util.trace(name)
}
