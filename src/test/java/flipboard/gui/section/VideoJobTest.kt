package flipboard.gui.section

import android.app.Activity
import android.net.Uri
import android.view.View
import android.widget.VideoView
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.ui.PlayerView
import flipboard.activities.SectionActivity
import flipboard.activities.VideoActivity
import flipboard.gui.VideoPlayerController
import flipboard.model.toValidItem
import flipboard.start.AppLaunch
import flipboard.start.NewProcessRunner
import flipboard.testing.TestServer
import flipboard.util.VideoUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(NewProcessRunner::class)
class VideoJobTest {

    @Before
    fun setUp() = SectionTesting.startApp()

    @Test
    fun videoItemPlaysInTheAppsPlayerToItsEnd() {
        val sectionActivity = SectionTesting.openTestSection("st-video")
        val section = sectionActivity.sectionFragment!!.pageView!!.section
        val item = section.findItemById("st-video")!!
        assertEquals(VideoUtil.VideoType.NATIVE, VideoUtil.getVideoType(item))
        openItem(item.toValidItem()!!, section, 0, sectionActivity, false, null, "test")

        // The player plays the item's video file and, at its end, reports every quarter seen.
        val player = AppLaunch.start(shadowOf(sectionActivity).nextStartedActivity) as VideoActivity
        val videoView = SectionTesting.find(player.window.decorView, VideoView::class.java)!!
        assertEquals(TestServer.baseUrl + "media/st-video.mp4", shadowOf(videoView).videoURIString)
        shadowOf(videoView).onCompletionListener.onCompletion(null)
        assertTrue(player.isFinishing)
        assertArrayEquals(BooleanArray(4) { true }, shadowOf(player).resultIntent.getBooleanArrayExtra(VideoActivity.EXTRA_FIRED_QUARTILES))
        assertEquals("st-video", shadowOf(player).resultIntent.getStringExtra(VideoActivity.EXTRA_FEED_ITEM_ID))
    }

    @Test
    fun inlinePlayerControllerPlaysPausesAndReportsTheEnd() {
        val context = Robolectric.buildActivity(Activity::class.java).setup().get()
        val playIcon = View(context)
        val controller = VideoPlayerController(PlayerView(context), playIcon, View(context))
        val ended = ArrayList<Long>()
        controller.listener = object : VideoPlayerController.PlaybackCallback {
            override fun onPlaybackEnded(durationMs: Long) { ended += durationMs }
            override fun onBufferingComplete() {}
            override fun onProgress(percent: Int) {}
        }
        val exo = ExoPlayerFactory.newSimpleInstance(context)
        exo.addListener(controller.playerListener)
        exo.prepare(object : MediaSource {
            override val uri: Uri = Uri.parse(TestServer.baseUrl + "media/st-video.mp4")
            override val durationMs = 10_000L
        })
        controller.player = exo

        // A tap on the play icon plays; pausing keeps the position and counts the time played.
        playIcon.performClick()
        assertTrue(exo.playWhenReady)
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS)
        controller.onPauseRequested()
        assertEquals(false, exo.playWhenReady)
        assertEquals(View.VISIBLE, playIcon.visibility)
        assertEquals(3000L, controller.playedTime)

        // Played on to the end, the listener hears the video's length.
        playIcon.performClick()
        ShadowLooper.idleMainLooper(8000, TimeUnit.MILLISECONDS)
        assertEquals(10_000L, exo.currentPosition)
        assertEquals(listOf(10_000L), ended)
        assertEquals(View.VISIBLE, playIcon.visibility)
    }
}
