/*
 * Loads the YouTube embed page for the given id, with autoplay, into a web view built in code. The
 * activity's pause, resume and destroy calls are passed on to that web view, so playback stops and
 * the view is torn down along with the activity.
 */
package flipboard.activities

import android.net.Uri
import android.os.Bundle
import android.webkit.WebViewClient
import flipboard.gui.FLWebView

/**
 * Plays a YouTube video ("youtube_video_id") in the web player.
 */
class YouTubePlayerActivity : FlipboardActivity() {
    /**
     * Null until onCreate builds it, and it stays null when the id is missing, hence the safe
     * calls.
     */
    private var webView: FLWebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val videoId = intent.getStringExtra(EXTRA_VIDEO_ID)
        if (videoId.isNullOrBlank()) {
            finish()
            return
        }
        val view = FLWebView(this)
        view.webViewClient = WebViewClient()
        // Lets the autoplay parameter start playback without a tap.
        view.settings.mediaPlaybackRequiresUserGesture = false
        setContentView(view)
        webView = view
        view.loadUrl(EMBED_URL + Uri.encode(videoId) + "?autoplay=1")
    }

    override fun onPause() {
        webView?.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
    }

    override fun onDestroy() {
        webView?.destroy()
        super.onDestroy()
    }

    override fun getPageName(): String = "youtube_player"

    companion object {
        const val EXTRA_VIDEO_ID = "youtube_video_id"
        private const val EMBED_URL = "https://www.youtube.com/embed/"
    }
}
