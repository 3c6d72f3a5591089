/*
 * Decides whether feed videos autoplay and which player kind handles an item's video.
 * isAutoplayEnabled checks network state before the user preference; getVideoType picks a
 * VideoType by a fixed precedence, and getVideoTypeName maps each VideoType to a string.
 */
package flipboard.util

import flipboard.io.NetworkMonitor
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.globalSharedPrefs

object VideoUtil {

    private var autoplayKey = "pref_key_autoplay_video_in_feeds"
    private var autoplayDefault = true // autoplay is enabled by default

    /**
     * Low data mode, then the connection check below, can veto autoplay; otherwise the stored
     * preference decides, true when never set.
     */
    val isAutoplayEnabled: Boolean
        get() {
            if (FlipboardManager
                            .instance
                            .getNetworkManager()
                            .isLowDataMode()) {
                return false
            }

            if (!FlipboardManager
                    .instance
                    .getNetworkManager()
                    .isConnected() && FlipboardManager
                            .instance
                            .getNetworkManager()
                            .getConnectionType() == NetworkMonitor.WIFI) {
                return false
            }

            return globalSharedPrefs
                    .getBoolean(autoplayKey, autoplayDefault)
        }

    fun getVideoType(item: FeedItem): VideoType {
        // Null when both videoSiteURL and sourceURL are null.
        val videoUrl = if (item.videoSiteURL != null) item.videoSiteURL else item.sourceURL

        val kind = if (item.h264URL == null && videoUrl?.endsWith(".mp4") != true) "video" else "h264"

        // Embedded HTML wins over everything, even a natively playable stream, and YouTube is only
        // considered when the item is not native.
        if (item.videoEmbedHTML != null) {
            return VideoType.EMBEDDED_WEBVIEW
        } else if (kind == "h264") {
            return VideoType.NATIVE
        } else if (videoUrl?.contains("youtube.com") == true) {

            // Level 1 picks the YouTube app, 2 the API player, anything else a web view.
            when (YouTubeSupport.getSupportLevel()) {
                1 -> return VideoType.YOUTUBE_APP
                2 -> return VideoType.YOUTUBE_API
                else -> return VideoType.YOUTUBE_WEBVIEW
            }
        }

        return VideoType.WEBVIEW
    }

    fun getVideoTypeName(videoType: VideoType): String {
        // An exhaustive when over the enum, so a new VideoType fails to compile until it gets a
        // name here.
        return when (videoType) {
            VideoType.EMBEDDED_WEBVIEW -> "embedded_webview"
            VideoType.NATIVE -> "native"
            VideoType.WEBVIEW -> "webview"
            VideoType.YOUTUBE_API -> "youtubeApi"
            VideoType.YOUTUBE_APP -> "youtubeApp"
            VideoType.YOUTUBE_WEBVIEW -> "youtubeWebview"
        }
    }

    enum class VideoType {
        EMBEDDED_WEBVIEW,
        NATIVE,
        YOUTUBE_API,
        YOUTUBE_APP,
        YOUTUBE_WEBVIEW,
        WEBVIEW
    }
}
