/*
 * Checks the server's ads as met in sections, with each case starting the app the same way and
 * reading the ad events the test server received. A native ad's tap must be tracked and clicked
 * once. A food section must not place an ad on a page holding any of the listed unsafe stories. A
 * video ad's played stages must be sent once each across two plays. A DFP ad view must log its
 * viewed metric once per showing.
 */
package flipboard.gui.section

import android.app.Activity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.ads.AdListener
import flipboard.activities.VideoActivity
import flipboard.collect.JsonParser
import flipboard.flip.FlipView
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.DfpAdItemView
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.ItemSize
import flipboard.service.FLAdManager
import flipboard.start.AppLaunch
import flipboard.start.NewProcessRunner
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Job 29 as a user meets the server's ads while flipping sections. */
@RunWith(NewProcessRunner::class)
class AdsJobTest {

    @Before
    fun setUp() = SectionTesting.startApp()

    @Test
    fun aTapOnANativeAdSendsItsClick() {
        val activity = SectionTesting.openSection("flipboard/topic%2Fsectiontest", "Section test")
        SectionTesting.flipUntil(activity.sectionFragment!!.pageView!!.flipView) { "Walking boots for every trail" in SectionTesting.texts(it) }
        AppLaunch.trail += activity
        AppLaunch.tapText(activity, "Walking boots for every trail")
        // The track event is awaited first; after it, exactly one click event must exist, carrying
        // the native ad's click value.
        TestServer.waitUntil { TestServer.adEvents().any { it["kind"] == "track" && it["name"] == "click-st-native" } }
        assertEquals(listOf("click-st-native"), TestServer.adEvents().filter { it["kind"] == "click" }.map { it["click_value"] })
    }

    @Test
    fun anAdIsNotPlacedOnAPageWithUnsafeStories() {
        val activity = SectionTesting.openSection("topic/food", "Food")
        SectionTesting.flipUntil(activity.sectionFragment!!.pageView!!.flipView) { "A cookware sale this week" in SectionTesting.texts(it) }
        // Each page becomes a list of ids, taking the id of the item an entry refers to where
        // there is one, so wrapped stories count by their own id.
        val pages = activity.sectionFragment!!.pageView!!.paginator.groups.map { g -> g.items.map { it.refersTo?.id ?: it.id } }
        val unsafe = (8..14).map { "food-$it" }
        // The message prints all pages if an unsafe story shares a page with the ad.
        assertTrue(pages.toString(), pages.none { "ad-bs-item" in it && it.any { id -> id in unsafe } })
    }

    @Test
    fun aVideoAdsPlayedStagesAreSentOnceEach() {
        val activity = SectionTesting.openSection("flipboard/topic%2Fsectiontest", "Section test")
        val flipView = activity.sectionFragment!!.pageView!!.flipView
        SectionTesting.flipUntil(flipView) { SectionTesting.find(it, AdItemView::class.java) != null }
        AppLaunch.trail += activity
        // Only metric events whose name starts with st-video-ad- are counted, so other metrics
        // from the section are ignored.
        fun metrics() = TestServer.adEvents().filter { it["kind"] == "metric" }.mapNotNull { it["metric"] }.filter { it.startsWith("st-video-ad-") }

        // played to 18 s of its 30, then Back: the start, the first quarter and the middle are sent
        play(flipView, seconds = 18).onBackPressed()
        // Back closes the video screen, so the section is again the activity followed.
        assertEquals(activity, AppLaunch.follow())
        TestServer.waitUntil { metrics().size == 3 }
        assertEquals(setOf("st-video-ad-0", "st-video-ad-25", "st-video-ad-50"), metrics().toSet())

        // played again from where it stopped to its end: only the stages not sent yet follow
        val video = play(flipView, seconds = 13)
        TestServer.waitUntil { video.isFinishing }
        assertEquals(activity, AppLaunch.follow())
        TestServer.waitUntil { metrics().size == 5 }
        // Sorting by the number after the last dash orders the stages 0 to 100 whatever order they
        // arrived in.
        assertEquals(listOf(0, 25, 50, 75, 100).map { "st-video-ad-$it" }, metrics().sortedBy { it.substringAfterLast('-').toInt() })
    }

    @Test
    fun aDfpAdCountsItsLoggedEventsOnceEachTimeItShows() {
        // The ad is parsed from inline JSON holding only an impression value and one viewed
        // metric.
        val ad = JsonParser.fromJson("{\"impression_value\":\"imp-dfp\",\"metric_values\":{\"viewed\":\"dfp-viewed\"}}", Ad::class.java)
        val view = DfpAdItemView(Robolectric.buildActivity(Activity::class.java).setup().get()).apply { adListener = object : AdListener() {} }
        view.bind(null, FeedItem("mraid-adx").apply { adHolder = FLAdManager.PlacedAd(ad); dfp_ad_sizes = listOf(ItemSize(300, 250)) })
        // shown, out of view, shown again; then the ad is logged once before it leaves the view
        listOf(true, false, true).forEach { view.onVisibilityChanged(it) }
        FLAdManager.adHistory.add(ad)
        view.onVisibilityChanged(false)
        // Two showings give two viewed events; only one of them carries an engagement count, and
        // that count is 1.
        TestServer.waitUntil { TestServer.adEvents().count { it["metric"] == "dfp-viewed" } == 2 }
        assertEquals(listOf("1"), TestServer.adEvents().filter { it["metric"] == "dfp-viewed" }.mapNotNull { it["engagement_count"] })
    }

    /** Taps the video ad on the current page and lets its video screen play for [seconds]. */
    private fun play(flipView: FlipView, seconds: Long): VideoActivity {
        // The ad is tapped on the page currently shown, where flipUntil stopped.
        SectionTesting.find(flipView.currentView!!, AdItemView::class.java)!!.performClick()
        val video = AppLaunch.follow() as VideoActivity
        val player = SectionTesting.find(video.window.decorView, PlayerView::class.java)!!.player!!
        // Playback time only counts once the player is ready.
        TestServer.waitUntil { player.playbackState == Player.STATE_READY }
        // Idling moves the main looper's clock forward by the given number of seconds.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)
        // A full second of real time covers at least two of those 400 ms polls.
        Thread.sleep(1000) // the player's position is polled every 400 ms
        return video
    }
}
