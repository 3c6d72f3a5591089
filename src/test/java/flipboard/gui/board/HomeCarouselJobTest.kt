package flipboard.gui.board

import android.support.v4.view.ViewPager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.SwipeRefreshContainer
import flipboard.gui.community.FollowDiscoveryListItem
import flipboard.gui.section.SectionTesting
import flipboard.gui.section.SectionViewAdapter
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.start.AppLaunch
import flipboard.start.NewProcessRunner
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The texts a user sees under [view]. */
fun shownTexts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/** A finger pulling [view] down from its top, as a pull to refresh. */
fun pullDown(view: View) {
    val t = SystemClock.uptimeMillis()
    for ((i, y) in listOf(10f, 60f, 200f, 400f).withIndex()) {
        val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 20f, y, 0))
    }
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 20f, 400f, 0))
    // the spinner's settle animation ends (Robolectric draws no frames, so it is ended here)
    val spinner = (0 until (view as ViewGroup).childCount).map { view.getChildAt(it) }.first { it is ImageView }
    View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
}

/** Job 4: the home carousel, as the launch opens it for a signed-in user (each case in a process of its own). */
@RunWith(NewProcessRunner::class)
class HomeCarouselJobTest {
    private lateinit var activity: HomeCarouselActivity

    @Before
    fun setUp() {
        HomeApp.start()
        activity = AppLaunch.follow(AppLaunch.launcherIntent()) as HomeCarouselActivity
    }

    @Test
    fun favouritesBecomePagesThatRefreshOnPull() {
        val titles = activity.findViewById<SlidingTitleLayout>(R.id.home_carousel_title_slider)
        val expected = listOf("COVER STORIES", "SCIENCE", "SPACE", "STREET FOOD FINDS", "SPACE", "Find your passion")
        HomeApp.waitFor(expected) { shownTexts(titles) }
        // the last title, which may ellipsize, is no wider than its text
        val strip = titles.getChildAt(0) as ViewGroup
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, strip.getChildAt(strip.childCount - 1).layoutParams.width)
        // the board on screen (cover stories) loads its feed on open, without paging
        val pager = activity.findViewById<ViewPager>(R.id.home_carousel_viewpager)
        val adapter = pager.adapter as CarouselAdapter
        HomeApp.waitFor(true) { "Bees can count to four, a study finds" in shownTexts(adapter.getSectionPage(0)!!.flipView) }
        // read past its first page, the cover stays in front of home's header while the board beside it gets its stories
        val cover = adapter.getSectionPage(0)!!.flipView
        SectionTesting.swipeToNextPage(cover)
        val home = pager.parent as ViewGroup
        val header = activity.findViewById<View>(R.id.home_carousel_header_wrapper)
        val board = adapter.getSectionPage(1)!!.flipView.adapter as SectionViewAdapter
        val groups = board.groups
        FeedUpdater.refreshSection(adapter.getSection(1)!!, false)
        HomeApp.waitFor(true) { board.groups !== groups }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(home.indexOfChild(pager) > home.indexOfChild(header))
        cover.currentItem = 0

        // tapping a title pages to its board, which shows that section's stories
        (titles.getChildAt(0) as ViewGroup).getChildAt(2).performClick()
        assertEquals(2, pager.currentItem)
        val page = adapter.getSectionPage(2)!!
        TestServer.waitUntil { "Landing on the Moon's far side" in shownTexts(page.flipView) }

        // pulling the page down reloads its section from the server; the spinner stops when done
        val before = TestServer.requests().size
        val refresh = page.flipView.parent as SwipeRefreshContainer
        pullDown(refresh)
        HomeApp.waitFor(true) { TestServer.requests().drop(before).any { it.startsWith("POST v1/users/updateFeed?sections=topic/space&") } }
        HomeApp.waitFor(false) { refresh.isRefreshing }
    }

    @Test
    fun theCoversFollowPageListsRelatedTopicsThatFollow() {
        val adapter = activity.findViewById<ViewPager>(R.id.home_carousel_viewpager).adapter as CarouselAdapter
        val cover = adapter.getSectionPage(0)!!.flipView
        HomeApp.waitFor(true) { "Bees can count to four, a study finds" in shownTexts(cover) }
        // Space's related topics (its sidebar) come with its stories; the 8th page suggests them
        SectionTesting.flipUntil(cover) { "Astronomy" in shownTexts(it) }
        assertEquals(7, cover.currentItem)
        // past the first page the board is in front of home's header, back on the first the header
        val pager = activity.findViewById<View>(R.id.home_carousel_viewpager)
        val header = activity.findViewById<View>(R.id.home_carousel_header_wrapper)
        val home = pager.parent as ViewGroup
        assertTrue(home.indexOfChild(pager) > home.indexOfChild(header))
        SectionTesting.find(cover.currentView!!, FollowDiscoveryListItem::class.java)!!
                .findViewById<View>(R.id.follow_discovery_list_item_follow_button).performClick()
        HomeApp.waitFor(true) { FlipboardManager.instance.user.getSection("topic/astronomy")?.isFollowing() == true }
        cover.currentItem = 0
        HomeApp.waitFor(true) { home.indexOfChild(header) > home.indexOfChild(pager) }
    }

    @Test
    fun headerButtonsOpenTheirSheets() {
        val sheets = activity.bottomSheetLayout
        activity.findViewById<View>(R.id.home_carousel_header_profile_search).performClick()
        assertTrue(sheets.sheetView!!.findViewById<View>(R.id.search_view_input).isShown)

        activity.findViewById<View>(R.id.home_carousel_header_main_notifications_container).performClick()
        HomeApp.waitFor(true) { "Bob Brown followed you" in shownTexts(sheets.sheetView!!) }

        activity.findViewById<View>(R.id.home_carousel_header_main_avatar_container).performClick()
        HomeApp.waitFor(true) { "Alice Archer" in shownTexts(sheets.sheetView!!) }

        activity.findViewById<View>(R.id.home_carousel_header_main_toc).performClick()
        val toc = ShadowDialog.getLatestDialog()
        HomeApp.waitFor(true) { shownTexts(toc.window!!.decorView).containsAll(listOf("Science", "Space", "Travel")) }
    }
}
