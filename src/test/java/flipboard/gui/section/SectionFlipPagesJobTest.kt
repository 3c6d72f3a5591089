/*
 * Runs the flip-page section screen against the test server. The tests cover paging a topic and
 * loading its next feed page, paging a group item, binding a share's attribution, and a board
 * change reaching a live magazine grid. Each test starts the app in setUp and opens a section
 * through SectionNavigator or SectionTesting. It then polls with TestServer.waitUntil, swiping or
 * idling the main looper so queued UI work runs before it asserts on the paginator's groups or on
 * the visible texts.
 */
package flipboard.gui.section

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.section.component.MagazineGridView
import flipboard.model.FeedItem
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.start.AppLaunch
import flipboard.util.ActivityUtils
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import flipboard.start.NewProcessRunner
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(NewProcessRunner::class)
class SectionFlipPagesJobTest {

    @Before
    fun setUp() = SectionTesting.startApp()

    @Test
    fun sectionOpensAsFlipPagesAndLoadsMoreAtTheEnd() {
        // A bare host activity; the intent the navigator starts from it is read back and used to
        // build the section screen.
        val host = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        SectionNavigator.forSectionIdParams("topic/technology", "Technology", "flipboard", "topic").openSection(host, "test")
        val activity = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val pageView = activity.sectionFragment!!.pageView!!
        val flipView = pageView.flipView
        // Waits for at least two pages and a laid-out current page before reading the first page's
        // texts.
        TestServer.waitUntil(10000) { flipView.adapter!!.count > 1 && flipView.currentView != null }
        assertTrue(SectionTesting.texts(flipView.currentView!!).contains("Open hardware boards get faster and cheaper"))

        // Swiping on to the last page loads the feed's next page (its page key) into more pages.
        TestServer.waitUntil(30000) {
            // Swipes only while a page is left; on the last page it waits for the loaded items to
            // add pages.
            if (flipView.currentItem < flipView.adapter!!.count - 1) SectionTesting.swipeToNextPage(flipView)
            // The loop ends once tech-25 sits in some group, meaning the next feed page has been
            // paged.
            pageView.paginator.groups.any { g -> g.items.any { it.id == "tech-25" } }
        }
        // A request carrying pageKey shows that the second page was fetched by its key and was not
        // refetched from the start.
        assertTrue(TestServer.requests().any { it.startsWith("GET v1/users/updateFeed?sections=topic/technology") && "pageKey=" in it })
        // Ads are left out, because the expected set below lists only feed items.
        val ids = pageView.paginator.groups.flatMap { g -> g.items.filter { it.getFlintAd() == null }.map { it.id } }
        // That is 27 ids: tech-1 to tech-25, one video and one status.
        assertEquals((1..25).map { "tech-$it" }.toSet() + "tech-video-1" + "tech-status-1", ids.toSet())
        // Comparing with distinct() fails if any item lands on two pages.
        assertEquals(ids.distinct(), ids)
        // flipTo without animation, followed by idling, lets the last page bind before its texts
        // are read.
        flipView.flipTo(flipView.adapter!!.count - 1, false)
        ShadowLooper.idleMainLooper()
        assertTrue(SectionTesting.texts(flipView.currentView!!).contains("Keeping old laptops useful"))
    }

    @Test
    fun aGroupGetsPagesOfItsOwnWhoseStoriesOpen() {
        val activity = SectionTesting.openTestSection("st-group")
        val flipView = activity.sectionFragment!!.pageView!!.flipView
        SectionTesting.flipUntil(flipView) { "Coast story 1" in SectionTesting.texts(it) }
        // no page holds the group item itself beside other items
        assertTrue(activity.sectionFragment!!.pageView!!.paginator.groups.none { g -> g.items.size > 1 && g.items.any { it.isGroup() } })
        AppLaunch.trail += activity
        // tapText returns the screen the tap started; its item id shows that the child story
        // opened, not the group.
        val story = AppLaunch.tapText(activity, "Coast story 1")
        assertEquals("st-group-1", story.intent.getStringExtra(ActivityUtils.EXTRA_ITEM_ID))
    }

    @Test
    fun aSharedStorysAttributionNamesWhoSharedIt() {
        val activity = SectionTesting.openTestSection("st-status")
        // A twitter share whose author differs from its original's author; the check expects the
        // sharer's name in the retweet-author field.
        val share = FeedItem("post").apply { service = "twitter"; authorDisplayName = "Sam Sharer"; original = FeedItem("post").apply { authorDisplayName = "Ada Writer" } }
        val attribution = AttributionTablet(activity)
        // The bound item has no author of its own, so the name can only come from the share in
        // referredByItems.
        attribution.bind(activity.sectionFragment!!.pageView!!.section, FeedItem("post").apply { referredByItems = listOf(share) })
        assertEquals("Sam Sharer", attribution.findViewById<TextView>(R.id.attribution_retweet_author).text.toString())
    }

    @Test
    fun aChangedBoardTheServerNoLongerHasLeavesTheMagazineGridRunning() {
        val activity = SectionTesting.openSection("flipboard/topic%2Fsectiontest", "Section test")
        // The grid is attached to the content view, so it is live when the board event arrives.
        val grid = RecyclerView(activity).also { MagazineGridView(it, false, false, null) }
        activity.findViewById<ViewGroup>(android.R.id.content).addView(grid)
        // A board whose remote id and board id the server does not have.
        val board = Section(TocSection().apply { remoteid = "flipboard/board/gone"; boardId = "gone" })
        FlipboardManager.instance.user.eventBus.post(User.UserEvent(User.Message.BOARDS_CHANGED, board, null, null))
        // A crash is detected by the last-crash key the app stores in prefs.
        fun crashed() = FlipboardManager.instance.prefs.contains("happy_user_key_last_crash")
        // The wait ends on either outcome: a recorded crash, or the NoSuchElementException logged
        // under the "flip" tag.
        TestServer.waitUntil { crashed() || ShadowLog.getLogsForTag("flip").any { "NoSuchElementException" in it.msg } }
        assertFalse(crashed())
    }
}
