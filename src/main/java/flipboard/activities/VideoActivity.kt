/*
 * Plays the video with ExoPlayer, using a VideoPlayerController to drive the play icon and loading
 * view, and reports playback back to the caller. onCreate wires things in a fixed order:
 * controller callbacks, then the player, then a one-shot ready listener that seeks and presses
 * play, and finally prepare. Both the end of playback and the back button go through
 * finishWithResult. stagesReached is shared by the progress callback and the result. The lifecycle
 * overrides pause through the controller, save the position and release the player.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import flipboard.app.R
import flipboard.gui.VideoPlayerController
import flipboard.service.FeedItemCache
import flipboard.service.FlipboardManager

/**
 * Plays a video ("video_url") full screen through a [VideoPlayerController], from "vast_seek_to"
 * ms, under the title of the item it was started from ("feed_item_id", handed over in
 * [FeedItemCache] or found in the section "extra_section_id"). A tap on the video pauses, the play
 * icon plays on. The result carries where playback stopped ("vast_seek_to") and which playback
 * stages (0, 25, 50, 75 and 100 percent) were reached ("video_fired_imp").
 */
class VideoActivity : FlipboardActivity() {
    private lateinit var controller: VideoPlayerController
    private lateinit var player: ExoPlayer
    /**
     * One flag per stage, where index i stands for i*25 percent. It has STAGES entries unless the
     * caller passed its own array, in which case it keeps that array's length.
     */
    private lateinit var stagesReached: BooleanArray

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra(EXTRA_VIDEO_URL)
        // Finishing here leaves every lateinit field unset, which is why onPause,
        // onSaveInstanceState and onDestroy check isInitialized.
        if (url.isNullOrBlank()) {
            finish()
            return
        }
        requestedOrientation = if (intent.getBooleanExtra(EXTRA_IS_PORTRAIT, false)) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
        // Stages the caller already reported stay set. Only the copy is marked and returned, so
        // the intent's array is not written to.
        stagesReached = intent.getBooleanArrayExtra(EXTRA_FIRED_QUARTILES)?.copyOf() ?: BooleanArray(STAGES)
        setContentView(R.layout.video_player)
        val itemId = intent.getStringExtra(EXTRA_FEED_ITEM_ID)
        // The cache is tried first and the section's items second. A missing id, section or item
        // leaves the title text null.
        val item = itemId?.let { FeedItemCache.getCachedItem(it) ?: FlipboardManager.instance.user.getSection(intent.getStringExtra("extra_section_id"))?.findItemById(it) }
        findViewById<TextView>(R.id.video_title).text = item?.title

        val playerView = findViewById<PlayerView>(R.id.video_player_view)
        controller = VideoPlayerController(playerView, findViewById(R.id.video_play_icon), findViewById(R.id.video_loading))
        controller.listener = object : VideoPlayerController.PlaybackCallback {
            override fun onPlaybackEnded(durationMs: Long) {
                // The end marks every stage, including 100 percent, which onProgress may not have
                // reached before playback stopped.
                stagesReached.fill(true)
                // finishWithResult runs on the UI thread, whichever thread the callback arrives
                // on.
                runOnUiThread { finishWithResult() }
            }

            override fun onBufferingComplete() {}

            override fun onProgress(percent: Int) {
                // percent/25 gives the highest stage reached, and min keeps it inside the array.
                // For example, 60 gives 2, which marks stages 0, 1 and 2 (0, 25 and 50 percent);
                // 130 gives 5, which is cut to 4.
                for (i in 0..Math.min(percent / 25, stagesReached.size - 1)) {
                    stagesReached[i] = true
                }
            }
        }
        // The player is attached to the view and the controller before prepare, so they see its
        // first state changes.
        player = ExoPlayerFactory.newSimpleInstance(this)
        player.addListener(controller.playerListener)
        playerView.player = player
        controller.player = player
        val uri = Uri.parse(url)
        controller.mediaUri = uri
        // A position saved by onSaveInstanceState wins over the intent's; with neither, playback
        // starts at 0.
        val startPosition = (savedInstanceState?.getInt(EXTRA_SEEK_TO) ?: intent.getIntExtra(EXTRA_SEEK_TO, 0)).toLong()
        // once the player is ready (the length known) it starts from there, as a tap on the play icon does
        player.addListener(object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                if (playbackState == Player.STATE_READY) {
                    // Removed on the first STATE_READY, so a later ready state, after buffering
                    // for instance, does not seek back or press play again.
                    player.removeListener(this)
                    controller.setStartPosition(startPosition)
                    controller.playIcon.performClick()
                }
            }
        })
        // Called last, so every listener is already attached when the first state change arrives.
        player.prepare(ExtractorMediaSource.Factory(DefaultDataSourceFactory(this, "flipboard")).createMediaSource(uri))
        playerView.setOnClickListener { controller.onPauseRequested() }
    }

    private fun finishWithResult() {
        // Playback ending and a back press can both arrive; only the first call sets the result
        // and finishes.
        if (isFinishing) return
        setResult(Activity.RESULT_OK, Intent()
                .putExtra(EXTRA_SEEK_TO, player.currentPosition.toInt())
                .putExtra(EXTRA_FIRED_QUARTILES, stagesReached)
                .putExtra(EXTRA_FEED_ITEM_ID, intent.getStringExtra(EXTRA_FEED_ITEM_ID)))
        finish()
    }

    override fun onBackPressed() {
        finishWithResult()
    }

    override fun onPause() {
        if (this::controller.isInitialized) {
            controller.onPauseRequested()
        }
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (this::player.isInitialized) {
            // Read back in onCreate when the activity is recreated, so playback resumes from here.
            outState.putInt(EXTRA_SEEK_TO, player.currentPosition.toInt())
        }
    }

    override fun onDestroy() {
        if (this::player.isInitialized) {
            player.release()
        }
        super.onDestroy()
    }

    override fun getPageName(): String = "video"

    companion object {
        const val EXTRA_VIDEO_URL = "video_url"
        const val EXTRA_IS_PORTRAIT = "extra_is_portrait"
        const val EXTRA_SEEK_TO = "vast_seek_to"
        const val EXTRA_FIRED_QUARTILES = "video_fired_imp"
        const val EXTRA_FEED_ITEM_ID = "feed_item_id"
        /** Playback stages reported: 0, 25, 50, 75 and 100 percent. */
        private const val STAGES = 5
    }
}
