package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.VideoView

/**
 * Plays a video ("video_url") full screen, from "vast_seek_to" ms. The result carries where
 * playback stopped ("vast_seek_to") and which quarters were reached ("video_fired_imp").
 */
class VideoActivity : FlipboardActivity() {
    private lateinit var videoView: VideoView
    private var quartilesReached = BooleanArray(QUARTILES)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra(EXTRA_VIDEO_URL)
        if (url.isNullOrBlank()) {
            finish()
            return
        }
        requestedOrientation = if (intent.getBooleanExtra(EXTRA_IS_PORTRAIT, false)) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
        intent.getBooleanArrayExtra(EXTRA_FIRED_QUARTILES)?.let { fired ->
            fired.copyInto(quartilesReached, 0, 0, Math.min(fired.size, QUARTILES))
        }
        videoView = VideoView(this)
        val frame = FrameLayout(this)
        frame.addView(videoView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setContentView(frame)
        videoView.setMediaController(MediaController(this))
        videoView.setVideoURI(Uri.parse(url))
        val seekTo = savedInstanceState?.getInt(EXTRA_SEEK_TO) ?: intent.getIntExtra(EXTRA_SEEK_TO, 0)
        videoView.setOnPreparedListener {
            if (seekTo > 0) {
                videoView.seekTo(seekTo)
            }
            videoView.start()
        }
        videoView.setOnCompletionListener {
            quartilesReached.fill(true)
            finishWithResult()
        }
        videoView.setOnErrorListener { _, _, _ ->
            toaster().showError(getString(flipboard.res.R.string.video_error))
            finishWithResult()
            true
        }
    }

    private fun recordProgress() {
        val duration = videoView.duration
        if (duration > 0) {
            val reached = videoView.currentPosition * QUARTILES / duration
            for (i in 0 until Math.min(reached, QUARTILES)) {
                quartilesReached[i] = true
            }
        }
    }

    private fun finishWithResult() {
        recordProgress()
        setResult(Activity.RESULT_OK, Intent()
                .putExtra(EXTRA_SEEK_TO, videoView.currentPosition)
                .putExtra(EXTRA_FIRED_QUARTILES, quartilesReached)
                .putExtra(EXTRA_FEED_ITEM_ID, intent.getStringExtra(EXTRA_FEED_ITEM_ID)))
        finish()
    }

    override fun onBackPressed() {
        finishWithResult()
    }

    override fun onPause() {
        if (this::videoView.isInitialized) {
            recordProgress()
            videoView.pause()
        }
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (this::videoView.isInitialized) {
            outState.putInt(EXTRA_SEEK_TO, videoView.currentPosition)
        }
    }

    override fun getPageName(): String = "video"

    companion object {
        const val EXTRA_VIDEO_URL = "video_url"
        const val EXTRA_IS_PORTRAIT = "extra_is_portrait"
        const val EXTRA_SEEK_TO = "vast_seek_to"
        const val EXTRA_FIRED_QUARTILES = "video_fired_imp"
        const val EXTRA_FEED_ITEM_ID = "feed_item_id"
        private const val QUARTILES = 4
    }
}
