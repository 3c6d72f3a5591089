/*
 * Chooses and starts a player for a video URL. playVideo and playFeedItemVideo feed launchVideo.
 * launchVideo sends YouTube links to the YouTube app, the in-app YouTube player or the browser,
 * depending on YouTubeHelper.playbackMode. It sends other links to VideoActivity or the browser.
 * playAdVideo and startVideo launch VideoActivity directly, while playVideoWithResult adds a
 * scale-up animation and hands the result intent to a callback. The launches that expect a result
 * all use request code 101.
 */
package flipboard.util

import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.activities.VideoActivity
import flipboard.activities.YouTubePlayerActivity
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.resources.R
import flipboard.service.FeedItemCache
import flipboard.service.Section

/**
 * Provides methods for launching a video player.
 */
object VideoLauncher {

    @JvmStatic
    fun playVideo(activity: FlipboardActivity, sectionId: String?, feedItemId: String?, videoUrl: String, navFrom: String) {
        // No feed item is passed, so only the URL host can route to YouTube, and usage logging is
        // off.
        launchVideo(activity, sectionId, feedItemId, null, videoUrl, null, navFrom, false)
    }

    @JvmStatic
    fun playFeedItemVideo(activity: FlipboardActivity, sectionId: String?, feedItemId: String?, videoItem: FeedItem, articleUrl: String?, navFrom: String, logUsage: Boolean) {
        // videoSiteURL is preferred over sourceURL; when both are null nothing is launched.
        val videoUrl = if (videoItem.videoSiteURL != null) videoItem.videoSiteURL else videoItem.sourceURL
        if (videoUrl != null) {
            launchVideo(activity, sectionId, feedItemId, videoItem, videoUrl, articleUrl, navFrom, logUsage)
        }
    }

    @JvmStatic
    private fun launchVideo(activity: FlipboardActivity, sectionId: String?, feedItemId: String?, item: FeedItem?, videoUrl: String, articleUrl: String?, navFrom: String, logUsage: Boolean) {
        var videoUrl: String? = videoUrl
        val uri = Uri.parse(videoUrl)
        // && binds before ||, so this holds for a youtube-service item or for any URL whose host
        // contains youtube.com.
        if (item != null && item.service == "youtube" || uri.host.contains("youtube.com")) {
            val videoId = uri.getQueryParameter("v")
            // Without a v query parameter nothing is started, not even the browser fallback.
            if (videoId != null) {
                when (YouTubeHelper.playbackMode()) {
                    // Mode 1 opens the vnd.youtube scheme; if no app handles it, the exception is
                    // printed and nothing else is shown.
                    1 ->
                        try {
                            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + videoId)))
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                        }

                    2 -> {
                        // Mode 2 opens the in-app player, and its result comes back under request
                        // code 101.
                        val i = Intent(activity, YouTubePlayerActivity::class.java)
                        i.putExtra("youtube_video_id", videoId)
                        i.putExtra("sid", sectionId)
                        if (item != null) {
                            i.putExtra("extra_current_item", item.idString)
                        }
                        i.putExtra("flipboard_nav_from", navFrom)
                        i.putExtra("log_usage", logUsage)
                        // The launcher flag is forwarded only for preselected items.
                        if (item != null && item.preselected) {
                            i.putExtra("launched_by_flipboard_activity", activity.launchedByFlipboardActivity)
                        }
                        YouTubeHelper.log.info("starting youtube player activity")
                        activity.startActivityForResult(i, 101)
                    }

                    else -> activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
                // Runs after every playback mode, including a failed external launch.
                activity.overridePendingTransition(R.anim.fade_in, 0)
            }
        } else {
            // An item's h264URL takes priority over the URL passed in.
            if (item != null && item.h264URL != null) {
                videoUrl = item.h264URL
            } else if (videoUrl!!.endsWith(".mp4")) {
                if (videoUrl.contains("player.vimeo.com")) {
                    val i = videoUrl.indexOf("video/")
                    if (i != -1) {
                        val id = videoUrl.substring(i + 6)
                        val queryStart = id.indexOf('?')
                        videoUrl = "http://vimeo.com/" + if (queryStart != -1) id.substring(0, queryStart) else id
                    }
                }
            } else {
                // A URL that has neither an h264 source nor an .mp4 ending falls through to the
                // browser.
                videoUrl = null
            }
            // The browser fallback opens uri, which was parsed from the URL as passed in, not from
            // any rewritten value.
            if (videoUrl != null) {
                // launch the embedded video activity
                val i = Intent(activity, VideoActivity::class.java)
                i.putExtra("video_url", videoUrl)
                i.putExtra("extra_section_id", sectionId)
                // An explicit feedItemId takes priority over the item's own id string.
                if (feedItemId != null) {
                    i.putExtra("feed_item_id", feedItemId)
                } else if (item != null) {
                    i.putExtra("feed_item_id", item.idString)
                }
                i.putExtra("article_url", articleUrl)
                i.putExtra("video_type", "type_h264")
                i.putExtra("flipboard_nav_from", navFrom)
                i.putExtra("log_usage", logUsage)
                activity.startActivityForResult(i, 101)
            } else {
                // launch in the browser
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }
    }

    @JvmStatic
    fun playAdVideo(context: Context, videoInfo: Ad.VideoInfo, section: Section?) {
        // Forwards the ad's URL and metric values, and its vertical flag becomes the portrait
        // flag.
        VideoLauncher.startVideo(context, videoInfo.url, videoInfo.metric_values, videoInfo.vertical, section)
    }

    @JvmStatic
    fun startVideo(context: Context, url: String?, metricValues: AdMetricValues?, isPortrait: Boolean, section: Section?) {
        val videoIntent = Intent(context, VideoActivity::class.java)
        videoIntent.putExtra("video_url", url)
        // The metric values travel as a Parcelable extra; a null section leaves the section id
        // out.
        videoIntent.putExtra("impressionValues", metricValues as Parcelable?)
        videoIntent.putExtra("extra_is_portrait", isPortrait)
        if (section != null) {
            videoIntent.putExtra("extra_section_id", section.meta.remoteid)
        }
        // Started without a result, unlike the other VideoActivity launches here.
        context.startActivity(videoIntent)
    }

    @JvmStatic
    fun playVideoWithResult(activity: FlipboardActivity, view: View, item: FeedItem?, vastUrl: String?, metricValues: AdMetricValues?, isPortrait: Boolean, seekTo: Int, firedQuartileMetrics: BooleanArray, section: Section?, onResult: (Intent?) -> Unit) {
        // The item is cached before launch, and the intent carries only its id, which is null when
        // no item is given.
        item?.let { FeedItemCache.cacheItem(it) }
        val videoIntent = Intent(activity, VideoActivity::class.java).apply {
            putExtra("video_url", vastUrl)
            putExtra("impressionValues", metricValues as Parcelable?)
            putExtra("vast_seek_to", seekTo)
            putExtra("video_fired_imp", firedQuartileMetrics)
            putExtra("extra_is_portrait", isPortrait)
            putExtra("feed_item_id", item?.id)
            if (section != null) {
                putExtra("extra_section_id", section.meta.remoteid)
            }
        }
        // The activity scales up from the given view's bounds.
        activity.startActivityWithCallback(videoIntent, 101, object : FlipboardActivity.ResultCallback {
            override fun onResult(resultCode: Int, data: Intent?) {
                // Only the data intent reaches onResult; the result code is dropped.
                onResult(data)
            }
        }, ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.width, view.height).toBundle())
    }

}
