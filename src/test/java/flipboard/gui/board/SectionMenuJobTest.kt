package flipboard.gui.board

import android.support.v7.app.AlertDialog
import android.content.DialogInterface
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import flipboard.app.R
import flipboard.gui.section.SectionTesting
import flipboard.service.FlipboardManager
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import flipboard.start.NewProcessRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Job 18: a board's menu in the home carousel deletes a board, removes a topic from home and edits home (rows removed and moved by their icons). */
@RunWith(NewProcessRunner::class)
class SectionMenuJobTest {
    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    /** Taps the overflow of the board at [position], checks its menu, then taps the menu entry [entry]. */
    private fun choose(pager: ViewPager, position: Int, entry: String, expectedEntries: List<String>) {
        pager.currentItem = position
        val page = (pager.adapter as CarouselAdapter).getSectionPage(position)!!
        val overflow = { all(page.flipView).firstOrNull { it.id == R.id.item_cover_overflow && it.isShown } }
        TestServer.waitUntil(20000) { overflow() != null } // a page moved by the change may fetch its stories anew first
        overflow()!!.performClick()
        TestServer.waitUntil { true }
        val popup = SectionTesting.popupList()
        assertEquals(expectedEntries, shownTexts(popup))
        val index = expectedEntries.indexOf(entry)
        popup.performItemClick(popup.getChildAt(index), index, popup.adapter.getItemId(index))
    }

    /** Says yes in the dialog on screen. */
    private fun confirm() {
        TestServer.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Opens home signed in as Alice, once its boards' titles show. */
    private fun openHome(): HomeCarouselActivity {
        HomeApp.start()
        val intent = HomeCarouselActivity.createIntent(RuntimeEnvironment.getApplication(), "launch")
        val activity = Robolectric.buildActivity(HomeCarouselActivity::class.java, intent).setup().get()
        val titles = activity.findViewById<SlidingTitleLayout>(R.id.home_carousel_title_slider)
        HomeApp.waitFor(listOf("COVER STORIES", "SCIENCE", "SPACE", "STREET FOOD FINDS", "SPACE", "Find your passion")) { shownTexts(titles) }
        return activity
    }

    @Test
    fun menuDeletesABoardAndRemovesATopic() {
        val pager = openHome().findViewById<ViewPager>(R.id.home_carousel_viewpager)

        // the Space board (page 4): delete it, confirmed
        choose(pager, 4, "Delete", listOf("Edit Space", "Edit home", "Remove from home", "Delete"))
        confirm()
        HomeApp.waitFor(true) { TestServer.requests().any { it.startsWith("POST v1/curator/deleteBoard") } }
        HomeApp.waitFor(listOf("COVER STORIES", "SCIENCE", "SPACE", "STREET FOOD FINDS", "Find your passion")) { boardTitles(pager) }
        assertEquals(emptyList<Any>(), TestServer.user(1001)!!.boards)

        // the Science topic (page 1): remove it from home, confirmed; Space, out of date, takes its place and is fetched
        FlipboardManager.instance.user.findSection("topic/space").setLastUpdated(System.currentTimeMillis() - 16 * 60 * 1000L)
        choose(pager, 1, "Remove from home", listOf("Edit home", "Remove from home"))
        confirm()
        HomeApp.waitFor(listOf("topic/space", "flipboard/magazine/m1002-1")) { TestServer.favorites(1001) }
        HomeApp.waitFor(listOf("COVER STORIES", "SPACE", "STREET FOOD FINDS", "Find your passion")) { boardTitles(pager) }
        assertEquals(1, pager.currentItem)
        HomeApp.waitFor(true) { TestServer.requests().any { it.startsWith("POST v1/users/updateFeed?sections=topic/space&") } }
    }

    @Test
    fun editHomeRemovesAndMovesRowsByTheirIcons() {
        val activity = openHome()
        choose(activity.findViewById(R.id.home_carousel_viewpager), 1, "Edit home", listOf("Edit home", "Remove from home"))
        val list = activity.findViewById<RecyclerView>(R.id.home_carousel_edit_favorites_list)
        val rows = { all(list).filterIsInstance<FavoritesReorderItemView>().sortedBy { it.top } }
        HomeApp.waitFor(listOf("Science", "Space", "Street Food Finds", "Space")) { rows().map { it.titleTextView.text.toString() } }

        // the icons sit at the row's end: the drag handle outermost, the remove icon before it
        val row = rows()[2]
        val icon = row.removeButton.width.toFloat()
        touch(list, MotionEvent.ACTION_DOWN, row.width - icon * 1.5f, row.top + row.height / 2f)
        touch(list, MotionEvent.ACTION_UP, row.width - icon * 1.5f, row.top + row.height / 2f)
        HomeApp.waitFor(listOf("Science", "Space", "Space")) { rows().map { it.titleTextView.text.toString() } }

        // Science dragged by its handle below the next row
        val first = rows()[0]
        val x = first.width - icon / 2
        var y = first.top + first.height / 2f
        touch(list, MotionEvent.ACTION_DOWN, x, y)
        repeat(6) { y += first.height / 4f; touch(list, MotionEvent.ACTION_MOVE, x, y) }
        touch(list, MotionEvent.ACTION_UP, x, y)
        activity.findViewById<View>(R.id.home_carousel_edit_favorites_done).performClick()
        HomeApp.waitFor(listOf("topic/space", "topic/science", "flipboard/board/b1001-1")) { TestServer.favorites(1001) }
    }

    private fun touch(list: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
    }
}
