/*
 * Checks video playback. A native video item in the test section plays inline on its page and full
 * screen in VideoActivity, and VideoPlayerController handles play, pause, played time and the end
 * callback. The first test follows a tap from the section page to the player and back, then reads
 * the result intent that VideoActivity leaves when back is pressed. The second builds the
 * controller by hand on a bare activity and wires it to an ExoPlayer in both directions: the
 * player's listener and the controller's player field. Time is moved forward by idling the main
 * looper.
 */
package flipboard.gui.section

import android.app.Activity
import android.net.Uri
import android.view.View
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.ui.PlayerView
import flipboard.app.R
import flipboard.gui.section.item.InlineVideoView
import flipboard.gui.section.item.VideoItemView
import flipboard.activities.VideoActivity
import flipboard.gui.VideoPlayerController
import flipboard.start.AppLaunch
import flipboard.start.NewProcessRunner
import flipboard.testing.TestServer
import flipboard.util.VideoUtil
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
    fun videoItemPlaysInlineOnItsPage_thenFullScreenUnderItsTitle() {
        val sectionActivity = SectionTesting.openTestSection("st-video")
        val flipView = sectionActivity.sectionFragment!!.pageView!!.flipView
        val item = sectionActivity.sectionFragment!!.pageView!!.section.findItemById("st-video")!!
        // NATIVE is the type that plays in the app's own views.
        assertEquals(VideoUtil.VideoType.NATIVE, VideoUtil.getVideoType(item))

        // flipped to, the video's page plays it inline
        SectionTesting.flipUntil(flipView) { SectionTesting.find(it, VideoItemView::class.java) != null }
        val itemView = SectionTesting.find(flipView.currentView!!, VideoItemView::class.java)!!
        val inline = SectionTesting.find(itemView, InlineVideoView::class.java)!!
        assertEquals(View.VISIBLE, inline.visibility)
        // The inline view is given the item's h264URL, not its page URL.
        assertEquals(item.h264URL, shadowOf(inline).videoURIString)

        // tapped, it plays full screen under its title, through the player controller
        itemView.performClick()
        // The click records a started intent on the section activity; AppLaunch.start launches
        // that intent as the player screen.
        val player = AppLaunch.start(shadowOf(sectionActivity).nextStartedActivity) as VideoActivity
        assertTrue(AppLaunch.texts(player).contains(item.title))
        val playerView = SectionTesting.find(player.window.decorView, PlayerView::class.java)!!
        val playIcon = player.findViewById<View>(R.id.video_play_icon)
        // The player screen starts playing as soon as it opens.
        assertTrue(playerView.player!!.playWhenReady)
        // A tap on the player pauses it and shows the play icon; a tap on the icon resumes
        // playback.
        playerView.performClick()
        assertEquals(false, playerView.player!!.playWhenReady)
        assertEquals(View.VISIBLE, playIcon.visibility)
        playIcon.performClick()
        assertTrue(playerView.player!!.playWhenReady)
        player.onBackPressed()
        assertTrue(player.isFinishing)
        // The result carries the item's id back to the screen that opened the player.
        assertEquals("st-video", shadowOf(player).resultIntent.getStringExtra(VideoActivity.EXTRA_FEED_ITEM_ID))
    }

    @Test
    fun inlinePlayerControllerPlaysPausesAndReportsTheEnd() {
        val context = Robolectric.buildActivity(Activity::class.java).setup().get()
        val playIcon = View(context)
        val controller = VideoPlayerController(PlayerView(context), playIcon, View(context))
        // Collects each duration passed to onPlaybackEnded, so a second end call would show up as
        // a second entry.
        val ended = ArrayList<Long>()
        controller.listener = object : VideoPlayerController.PlaybackCallback {
            override fun onPlaybackEnded(durationMs: Long) { ended += durationMs }
            override fun onBufferingComplete() {}
            override fun onProgress(percent: Int) {}
        }
        val exo = ExoPlayerFactory.newSimpleInstance(context)
        // Without this listener the controller would not hear the player's state changes,
        // including the end of playback.
        exo.addListener(controller.playerListener)
        exo.prepare(object : MediaSource {
            override val uri: Uri = Uri.parse(TestServer.baseUrl + "media/st-video.mp4")
            override val durationMs = 10_000L
        })
        controller.player = exo

        // A tap on the play icon plays; pausing keeps the position and counts the time played.
        playIcon.performClick()
        assertTrue(exo.playWhenReady)
        // a second tap as the icon fades changes nothing: the time played counts from the first
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        playIcon.performClick()
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS)
        controller.onPauseRequested()
        assertEquals(false, exo.playWhenReady)
        assertEquals(View.VISIBLE, playIcon.visibility)
        // Traced: the first tap at 0 ms, the ignored tap at 100 ms and 2,900 ms more give 3,000
        // ms; if the second tap restarted the count, the result would be 2,900.
        assertEquals(3000L, controller.playedTime)

        // Played on to the end, the listener hears the video's length.
        playIcon.performClick()
        // 3,000 ms played plus 8,000 more goes past the 10,000 ms length, so the position stops at
        // the end.
        ShadowLooper.idleMainLooper(8000, TimeUnit.MILLISECONDS)
        assertEquals(10_000L, exo.currentPosition)
        // The end callback may arrive after the looper step, so the test waits for it.
        TestServer.waitUntil { ended.isNotEmpty() }
        // Exactly one end report, carrying the full length and not the time played.
        assertEquals(listOf(10_000L), ended)
        assertEquals(View.VISIBLE, playIcon.visibility)
    }
}
