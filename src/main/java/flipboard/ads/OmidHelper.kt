/*
 * Holds process-wide OM SDK state: the partner identity, whether activation succeeded, and the
 * logger that the session wrappers report failures to. activate must run first. Until then the
 * logger does nothing and isActivated is false, so NativeAdSession.create returns null. The helper
 * also loads the OM JavaScript from a raw resource, builds sessions for web views, and reads media
 * volume as a fraction.
 */
package flipboard.ads

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.util.Log
import android.webkit.WebView
import com.iab.omid.library.flipboard.Omid
import com.iab.omid.library.flipboard.adsession.AdSession
import com.iab.omid.library.flipboard.adsession.AdSessionConfiguration
import com.iab.omid.library.flipboard.adsession.AdSessionContext
import com.iab.omid.library.flipboard.adsession.Owner
import com.iab.omid.library.flipboard.adsession.Partner
import flipboard.app.R
import java.io.IOException

object OmidHelper {
    val partner: Partner = Partner.createPartner("Newsreel", "1.0")
    /**
     * The setter is private, so only activate can replace it.
     */
    var logger: (Throwable, fields: String?) -> Unit = { _, _ -> /* NOOP */ }
        private set

    var isActivated = false
        private set

    fun loadOmidScript(context: Context): String {
        return try {
            // Reads the whole raw resource into one buffer sized by available(), then decodes the
            // bytes actually read using the default charset.
            context.resources.openRawResource(R.raw.omsdk_v1).use {
                val buffer = ByteArray(it.available())
                val read = it.read(buffer)
                String(buffer, 0, read)
            }
        } catch (e: IOException) {
            Log.d("Omid", "Yikes, omid resource not found")
            ""
        }
    }

    @JvmStatic
    fun activate(application: Application, logToServer: (Throwable, fields: String?) -> Unit) {
        // Equivalent to assigning the result of activateWithOmidApiVersion: takeUnless gives null
        // when activation returns true, and the elvis operator then yields true.
        isActivated = Omid.getVersion().let { version -> false.takeUnless { Omid.activateWithOmidApiVersion(version, application) }
                ?: true }
        OmidHelper.logger = logToServer

        // The failure is reported once, directly to the supplied callback.
        if (!isActivated) {
            logToServer(RuntimeException("Can not activate Omid. Versions are incompatible"), null)
        }
    }

    /**
     * Unlike NativeAdSession, creation here is not wrapped in try/catch, so SDK exceptions reach
     * the caller. The session gets a native owner with no second owner and is registered on the
     * web view before it is returned.
     */
    fun createWebViewSession(webView: WebView): AdSession {
        val webViewAdSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(Owner.NATIVE, null)
        val webViewAdSessionContext = AdSessionContext.createHtmlAdSessionContext(partner, webView, "")
        val webViewAdSession = AdSession.createAdSession(webViewAdSessionConfiguration, webViewAdSessionContext)
        webViewAdSession.registerAdView(webView)
        return webViewAdSession
    }

    @JvmStatic
    fun getVolume(context: Context): Float {
        var volume = 0F
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

        // Volume is the music stream level divided by its maximum, capped at 1; a zero level or
        // zero maximum gives 0. For example, 7 of 15 gives about 0.47.
        if (maxStreamVolume > 0 && streamVolume > 0) {
            volume = streamVolume.toFloat() / maxStreamVolume
            return if (volume > 1) 1F else volume
        }
        return volume
    }
}
