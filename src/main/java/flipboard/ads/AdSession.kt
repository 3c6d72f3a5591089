package flipboard.ads

import android.webkit.WebView

/**
 * The measurement session of an ad shown in a web view (an MRAID ad): made with [create], then
 * registerView/start/impression/finish as for native ads.
 */
class AdSession private constructor(
    override val adSession: com.iab.omid.library.flipboard.adsession.AdSession
) : AdSessionWrapper() {

    companion object {
        /** A session for the web view, or null when OMID is not active or the session fails. */
        @JvmStatic
        fun create(webView: WebView): AdSession? = try {
            if (OmidHelper.isActivated) AdSession(OmidHelper.createWebViewSession(webView)) else null
        } catch (e: Exception) {
            OmidHelper.logger(e, null)
            null
        }
    }
}
