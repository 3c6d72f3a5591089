package flipboard.util

import android.content.pm.PackageManager
import flipboard.service.FlipboardManager

/**
 * How this device can play YouTube videos: 1 in the YouTube app, 2 in the app's own player
 * (needs the YouTube player API, which is not built in), 0 in a web view.
 */
object YouTubeSupport {
    const val YOUTUBE_PACKAGE = "com.google.android.youtube"

    @JvmStatic
    fun getSupportLevel(): Int {
        return try {
            val info = FlipboardManager.instance.appContext.packageManager.getApplicationInfo(YOUTUBE_PACKAGE, 0)
            if (info.enabled) 1 else 0
        } catch (e: PackageManager.NameNotFoundException) {
            0
        }
    }
}

/** Plays YouTube videos as [YouTubeSupport] allows. */
object YouTubeHelper {
    @JvmField
    val log: Log = Log.getLog("youtube")

    /** 1: the YouTube app, 2: the in-app player, anything else: the browser. */
    @JvmStatic
    fun playbackMode(): Int = YouTubeSupport.getSupportLevel()
}
