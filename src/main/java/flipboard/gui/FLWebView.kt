package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The app's web view, with scripts and DOM storage on.
 */
open class FLWebView : WebView {
    constructor(context: Context) : super(context) {
        setUp()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setUp()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setUp()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setUp() {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }

    companion object {
        /** Link schemes the app's web views handle themselves (web pages, the app's own links, mail). */
        @JvmField
        val handledSchemes: Set<String> = setOf("http", "https", "flipmag", "flipboard", "mailto")

        /** Link schemes handed to other apps (calls, messages, maps, the store). */
        @JvmField
        val externalSchemes: Set<String> = setOf("tel", "sms", "geo", "market")
    }
}
