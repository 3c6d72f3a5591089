package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import flipboard.activities.VideoActivity
import flipboard.app.R
import flipboard.gui.board.AdMetricTracker
import flipboard.gui.FLMediaView
import flipboard.model.Ad
import flipboard.service.FLAdManager
import flipboard.service.Section
import flipboard.util.ImageManager
import flipboard.util.VideoLauncher
import flipboard.util.ViewUtil

/**
 * A full-page ad: the creative chosen for the page (the placed ad's asset). A tap plays the ad's
 * video when it has one (its playback stages are reported when the video screen returns), else
 * follows the asset's click-through link; both are logged as clicks.
 */
class AdItemView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var section: Section? = null
    private var placedAd: FLAdManager.PlacedAd? = null
    private var videoInfo: Ad.VideoInfo? = null
    private var videoPosition = 0
    /** The playback stages (0, 25, 50, 75, 100 percent) of the ad's video sent so far. */
    private val videoStagesReported = BooleanArray(5)

    fun bind(section: Section?, placedAd: FLAdManager.PlacedAd) {
        this.section = section
        this.placedAd = placedAd
        val imageView = findViewById<FLMediaView>(R.id.ad_image)
        val asset = placedAd.asset
        val drawable = asset?.drawable
        when {
            drawable != null -> imageView.setDrawable(drawable)
            asset?.url != null -> ImageManager.with(context).load(asset.url).into(imageView)
        }
        setOnClickListener { onAdClick() }
    }

    /**
     * Shows the play icon when the ad carries a video.
     */
    fun setVideoInfo(ad: Ad) {
        videoInfo = ad.video_info
        findViewById<View>(R.id.item_play_icon).visibility = if (videoInfo != null) View.VISIBLE else View.GONE
    }

    private fun onAdClick() {
        val placed = placedAd ?: return
        val ad = placed.ad
        val hotSpot = placed.asset?.hot_spots?.firstOrNull()
        FLAdManager.logAdClick(hotSpot?.click_value ?: ad.click_value, ad.click_tracking_urls, ad, false)
        val video = videoInfo
        if (video != null) {
            VideoLauncher.playVideoWithResult(ViewUtil.getActivity(this), this, null, video.url, video.metric_values, video.vertical,
                    videoPosition, videoStagesReported.copyOf(), section) { result ->
                // the stages the video screen reached are sent, each once; a later play goes on
                // from where this one stopped
                if (result != null) {
                    videoPosition = result.getIntExtra(VideoActivity.EXTRA_SEEK_TO, 0)
                    val lastStage = result.getBooleanArrayExtra(VideoActivity.EXTRA_FIRED_QUARTILES)?.lastIndexOf(true) ?: -1
                    if (lastStage >= 0) {
                        AdMetricTracker.reportQuartile(lastStage * 25, video.metric_values, null, videoStagesReported)
                    }
                }
            }
        } else {
            FLAdManager.openAdLink(ViewUtil.getActivity(this), section, ad, hotSpot?.click_url)
        }
    }
}
