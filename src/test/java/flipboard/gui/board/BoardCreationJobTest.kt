package flipboard.gui.board

import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import flipboard.start.NewProcessRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Job 19: a board made from a suggested topic joins the home, and its topics are then picked. */
@RunWith(NewProcessRunner::class)
class BoardCreationJobTest {
    /** Taps the shown text [text] under [root], as a finger on it would (its clickable row). */
    private fun tap(root: View, text: String) {
        fun find(v: View): View? = when {
            !v.isShown -> null
            v is TextView && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var view = find(root) ?: throw AssertionError("no '$text' in ${shownTexts(root)}")
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
    }

    @Test
    fun aTopicBecomesABoardWhoseTopicsArePicked() {
        HomeApp.start()
        val intent = HomeCarouselActivity.createIntent(RuntimeEnvironment.getApplication(), "launch")
        val activity = Robolectric.buildActivity(HomeCarouselActivity::class.java, intent).setup().get()
        val titles = activity.findViewById<SlidingTitleLayout>(R.id.home_carousel_title_slider)
        val pager = activity.findViewById<ViewPager>(R.id.home_carousel_viewpager)
        HomeApp.waitFor(6) { shownTexts(titles).size }

        // the last page offers topics; tapping Travel makes a board of it on the server, at the end of home
        pager.currentItem = 5
        HomeApp.waitFor(true) { "Travel" in shownTexts(pager) }
        tap(pager, "Travel")
        HomeApp.waitFor(listOf("COVER STORIES", "SCIENCE", "SPACE", "STREET FOOD FINDS", "SPACE", "TRAVEL", "Find your passion")) { boardTitles(pager) }
        val board = TestServer.user(1001)!!.boards.last()
        assertEquals(board, TestServer.favorites(1001).last())

        // the new board opens into its topic picker: its own topic picked, related ones offered
        val sheet = activity.bottomSheetLayout
        // the pager scrolls over to the board (its frames run by hand) and then opens the picker
        HomeApp.waitFor(true) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            pager.computeScroll() // a frame: Robolectric draws none
            sheet.sheetView != null && shownTexts(sheet.sheetView!!).containsAll(listOf("Travel", "Food", "Photography"))
        }
        tap(sheet.sheetView!!, "Photography")
        sheet.sheetView!!.findViewById<View>(R.id.topic_customize_done).performClick()
        HomeApp.waitFor(true) { TestServer.requests().any { it.startsWith("POST v1/curator/updateBoard") } }
        HomeApp.waitFor(listOf("topic/travel", "topic/photography")) {
            TestServer.server.store.section(board)!!.getAsJsonArray("subsections").map { it.asJsonObject.get("remoteid").asString }
        }
    }
}
