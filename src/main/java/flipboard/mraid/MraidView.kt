package flipboard.mraid

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

/**
 * Shows an MRAID ad: its creative runs in a web view with the mraid.js bridge, and the creative's
 * calls (open, expand, close, playVideo, tel:/sms: links) come back here through "mraid://" URLs.
 * The app says what to do with each through the setters.
 */
class MraidView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /** The features beyond opening links that the creative may use. */
    enum class NativeSupportedFeatures(val key: String) {
        TEL("tel"),
        SMS("sms"),
        CALENDAR("calendar"),
        STORE_PICTURE("storePicture"),
        INLINE_VIDEO("inlineVideo")
    }

    val webView: WebView = WebView(context)

    /** The full-screen state of the ad; [ExpandedView.close] returns it into this view. */
    val expandedView = ExpandedView()

    private var userAgentFormatter: (String) -> String = { it }
    private var supportedFeatures: List<NativeSupportedFeatures> = emptyList()
    private var openBrowser: (String) -> Unit = {}
    private var callTel: (String) -> Unit = {}
    private var sendSms: (String) -> Unit = {}
    private var playVideo: (String) -> Unit = {}
    private var onLoaded: () -> Unit = {}
    private var onExpanded: () -> Unit = {}
    private var onClosed: () -> Unit = {}

    /** Whether the creative carries its own measurement script (so a session can be made on load). */
    var isPreEmbedded = false
        private set

    init {
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        webView.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = handleUrl(url)

            override fun onPageFinished(view: WebView, url: String?) {
                val features = supportedFeatures.joinToString(",") { "'" + it.key + "'" }
                view.evaluateJavascript("mraid._setSupports([$features]); mraid._setState('default'); mraid._fireReady();", null)
                onLoaded()
            }
        }
    }

    fun setUserAgentFormatter(formatter: (String) -> String) {
        userAgentFormatter = formatter
        webView.settings.userAgentString = formatter(webView.settings.userAgentString ?: "")
    }

    fun setSupportedFeatures(features: List<NativeSupportedFeatures>) {
        supportedFeatures = features
    }

    fun setMraidNativeFeatureOpenBrowser(action: (String) -> Unit) {
        openBrowser = action
    }

    fun setMraidNativeFeatureCallTel(action: (String) -> Unit) {
        callTel = action
    }

    fun setMraidNativeFeatureSendSms(action: (String) -> Unit) {
        sendSms = action
    }

    fun setMraidNativeFeaturePlayVideo(action: (String) -> Unit) {
        playVideo = action
    }

    fun setMraidViewLoaded(action: () -> Unit) {
        onLoaded = action
    }

    fun setMraidViewExpanded(action: () -> Unit) {
        onExpanded = action
    }

    fun setMraidViewClosed(action: () -> Unit) {
        onClosed = action
    }

    /**
     * Loads the creative: an HTML fragment or page, with mraid.js put in front of it so the
     * creative finds the `mraid` object.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun loadMraid(creative: String, preEmbedded: Boolean) {
        isPreEmbedded = preEmbedded
        webView.settings.javaScriptEnabled = true
        val bridge = "<script type=\"text/javascript\">" + MraidScript.getScript(context) + "</script>"
        val html = if (creative.contains("<html", ignoreCase = true)) {
            val head = Regex("<head[^>]*>", RegexOption.IGNORE_CASE).find(creative)
            val htmlTag = Regex("<html[^>]*>", RegexOption.IGNORE_CASE).find(creative)
            when {
                head != null -> creative.replaceRange(head.range.last + 1, head.range.last + 1, bridge)
                htmlTag != null -> creative.replaceRange(htmlTag.range.last + 1, htmlTag.range.last + 1, "<head>$bridge</head>")
                else -> bridge + creative
            }
        } else {
            "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
                bridge + "</head><body style=\"margin:0;padding:0\">" + creative + "</body></html>"
        }
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    /** Runs the creative's call or link; returns whether it was handled here. */
    private fun handleUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        when (uri.scheme) {
            "mraid" -> {
                val target = uri.getQueryParameter("url") ?: ""
                when (uri.host) {
                    "open" -> open(target)
                    "expand" -> expandedView.expand()
                    "close" -> expandedView.close()
                    "playVideo" -> playVideo(target)
                }
                return true
            }
            "tel", "sms", "http", "https" -> {
                open(url)
                return true
            }
        }
        return false
    }

    private fun open(url: String) {
        val scheme = Uri.parse(url).scheme
        when {
            scheme == "tel" && NativeSupportedFeatures.TEL in supportedFeatures -> callTel(url)
            scheme == "sms" && NativeSupportedFeatures.SMS in supportedFeatures -> sendSms(url)
            scheme == "http" || scheme == "https" -> openBrowser(url)
        }
    }

    /** The ad shown full screen in a dialog while expanded. */
    inner class ExpandedView {
        private var dialog: Dialog? = null

        val isExpanded: Boolean
            get() = dialog != null

        internal fun expand() {
            if (dialog != null) return
            val full = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            removeView(webView)
            full.setContentView(webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            full.setOnDismissListener { restore() }
            dialog = full
            full.show()
            webView.evaluateJavascript("mraid._setState('expanded');", null)
            onExpanded()
        }

        /** Leaves full screen: the ad goes back into its place on the page. */
        fun close() {
            dialog?.dismiss()
        }

        private fun restore() {
            val full = dialog ?: return
            dialog = null
            (webView.parent as? ViewGroup)?.removeView(webView)
            addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            full.setOnDismissListener(null)
            webView.evaluateJavascript("mraid._setState('default');", null)
            onClosed()
        }
    }
}
