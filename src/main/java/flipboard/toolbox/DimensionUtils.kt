package flipboard.toolbox

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Patterns
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import android.webkit.WebView
import kotlin.math.roundToInt

/**
 * Screen sizes and dp/px conversion (from the display metrics set at start-up), plus device and
 * intent helpers.
 */
object DimensionUtils {

    /** Set at start-up from the app's resources; until then the system metrics are used. */
    @JvmStatic
    var displayMetrics: DisplayMetrics = Resources.getSystem().displayMetrics

    @JvmStatic
    val instance: DisplayMetrics
        get() = displayMetrics

    private val density: Float
        get() = displayMetrics.density

    @JvmStatic
    fun getScreenWidth(): Int = displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = displayMetrics.heightPixels

    @JvmStatic
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    @JvmStatic
    fun getDisplayWidth(): Int = getScreenWidth()

    @JvmStatic
    fun getWidth(): Int = getScreenWidth()

    @JvmStatic
    fun getHeight(): Int = getScreenHeight()

    @JvmStatic
    fun dpToPx(dp: Float): Int = (dp * density).roundToInt()

    /** Converts dp to px, at most [maxPx]. */
    @JvmStatic
    fun dpToPx(dp: Float, maxPx: Int): Int = Math.min(dpToPx(dp), maxPx)

    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Int = (dp * context.resources.displayMetrics.density).roundToInt()

    @JvmStatic
    fun dpToPixels(dp: Float, context: Context): Int = dpToPx(dp, context)

    @JvmStatic
    fun pxToDp(px: Int, context: Context): Int = (px / context.resources.displayMetrics.density).roundToInt()

    /**
     * Scale from an image's pixels to screen pixels: its natural size in dp, shrunk to fit the
     * screen when larger.
     */
    @JvmStatic
    fun getImageScale(width: Int, height: Int): Float {
        if (width <= 0 || height <= 0) return density
        val fit = Math.min(getScreenWidth().toFloat() / width, getScreenHeight().toFloat() / height)
        return Math.min(density, fit)
    }

    @JvmStatic
    fun scaleToPx(value: Float): Int = value.roundToInt()

    /** Rounds a scaled size to px, at most [maxPx]. */
    @JvmStatic
    fun scaleToPx(value: Float, maxPx: Int): Int = Math.min(value.roundToInt(), maxPx)

    /** The height a bottom sheet peeks at: half the screen. */
    @JvmStatic
    fun defaultPeekHeight(): Float = getScreenHeight() / 2f

    /** Mixes two colours channel by channel: fraction 0 gives [from], 1 gives [to]. */
    @JvmStatic
    fun blendColors(from: Int, to: Int, fraction: Float): Int {
        val f = fraction.coerceIn(0f, 1f)
        fun mix(a: Int, b: Int) = (a + (b - a) * f).roundToInt()
        return Color.argb(
            mix(Color.alpha(from), Color.alpha(to)),
            mix(Color.red(from), Color.red(to)),
            mix(Color.green(from), Color.green(to)),
            mix(Color.blue(from), Color.blue(to))
        )
    }

    /** Lays the (translucent) [top] colour over [bottom]; the result is opaque. */
    @JvmStatic
    fun blendColors(top: Int, bottom: Int): Int {
        val a = Color.alpha(top) / 255f
        fun over(t: Int, b: Int) = (t * a + b * (1 - a)).roundToInt()
        return Color.rgb(
            over(Color.red(top), Color.red(bottom)),
            over(Color.green(top), Color.green(bottom)),
            over(Color.blue(top), Color.blue(bottom))
        )
    }

    @JvmStatic
    fun hideSoftKeyboard(activity: Activity?) {
        if (activity == null) return
        val view = activity.currentFocus ?: activity.window?.decorView ?: return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun isTablet(context: Context): Boolean {
        val size = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    /** The device's id for this app (ANDROID_ID), or the model and serial-free build id without one. */
    @JvmStatic
    fun deviceId(context: Context): String {
        val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        return if (id.isNullOrEmpty()) Build.MANUFACTURER + Build.MODEL + Build.ID else id
    }

    /** The web view's user agent (null if it can't be had) and the app's own "name/version". */
    @JvmStatic
    fun getUserAgentPair(context: Context): Pair<String?, String> {
        val webAgent = try {
            WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            System.getProperty("http.agent")
        }
        val version = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        return Pair(webAgent, "${context.packageName}/${version ?: "0"}")
    }

    @JvmStatic
    fun evaluateJavascript(webView: WebView, script: String) {
        webView.evaluateJavascript(script, null)
    }

    @JvmStatic
    fun canResolve(context: Context, intent: Intent): Boolean {
        return context.packageManager.queryIntentActivities(intent, 0).isNotEmpty()
    }

    /**
     * A chooser among the apps (other than this one and the blacklisted packages) that open the
     * URL; null when none does.
     */
    @JvmStatic
    fun createChooserIntent(context: Context, url: String, title: String?, blacklist: List<String>?): Intent? {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val targets = context.packageManager.queryIntentActivities(view, 0)
            .map { it.activityInfo.packageName }
            .distinct()
            .filter { it != context.packageName && (blacklist == null || it !in blacklist) }
        if (targets.isEmpty()) return null
        val intents = targets.map { Intent(view).setPackage(it) }
        val chooser = Intent.createChooser(intents.first(), title)
        if (intents.size > 1) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.drop(1).toTypedArray())
        }
        return chooser
    }

    /** Opens the URI with the app that handles it; returns false when none does. */
    @JvmStatic
    fun openUri(context: Context, uri: Uri): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (!canResolve(context, intent)) return false
        context.startActivity(intent)
        return true
    }

    /** Every web URL in the text, in order. */
    @JvmStatic
    fun getUrlsFromText(text: CharSequence): List<String> {
        val matcher = Patterns.WEB_URL.matcher(text)
        val urls = ArrayList<String>()
        while (matcher.find()) {
            urls.add(matcher.group())
        }
        return urls
    }
}
