/*
 * Checks the paginator's rules on a magazine section whose items the test posts itself, with no
 * feed from the server. The rules are that each item lands on one page, that a hidden item shows
 * as hidden, and that a recreated screen keeps its page. openSection adds the section to the user,
 * starts SectionActivity with its remote id, and then posts the fetch events in order: Started, an
 * ItemReceived for each added item, a null item, then Ended. The main looper is idled after setup
 * and after the events, so the page view has handled them before groups or texts are read.
 */
package flipboard.gui.section

import android.content.Intent
import flipboard.activities.SectionActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import flipboard.start.NewProcessRunner
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(NewProcessRunner::class)
class SectionPaginationRulesTest {

    @Before
    fun setUp() = SectionTesting.startApp()

    /**
     * One section instance is shared by every helper; each test gets it fresh because of the
     * per-test process.
     */
    private val section = Section("flipboard/magazine%2Frules", Section.FEED_TYPE_MAGAZINE, "Rules", "flipboard", null, false)

    /**
     * Each post has id pN and title "Story N", e.g. p6 and "Story 6", which the hidden-item test
     * looks for.
     */
    private fun post(n: Int) = FeedItem("post").apply { id = "p$n"; title = "Story $n"; excerptText = "Text of story $n" }

    /** Opens the section as SectionNavigator does, then feeds it [items] as FeedUpdater would. */
    private fun openSection(items: List<FeedItem>): ActivityController<SectionActivity> {
        FlipboardManager.instance.user.addSection(section)
        section.needsUpdate = false
        val intent = Intent(FlipboardManager.instance.appContext, SectionActivity::class.java)
                .putExtra("extra_section_id", section.remoteId).putExtra("flipboard_nav_from", "test")
        val controller = Robolectric.buildActivity(SectionActivity::class.java, intent).setup()
        // Lets the activity finish its queued setup work before the fetch events arrive.
        ShadowLooper.idleMainLooper()
        section.eventBus.post(Section.FetchEvent.Started(false))
        // Each item is added to the section before its event is posted, so the section already
        // holds the item when the event is handled.
        items.forEach { section.addItem(it); section.eventBus.post(Section.FetchEvent.ItemReceived(false, it)) }
        section.addItem(null)
        section.eventBus.post(Section.FetchEvent.Ended(false))
        ShadowLooper.idleMainLooper()
        return controller
    }

    private fun pageView(controller: ActivityController<SectionActivity>) = controller.get().sectionFragment!!.pageView!!

    private fun currentTexts(pageView: SectionPageView): List<String> {
        // Idles 100 ms so that delayed layout work runs before the current page's texts are read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        return SectionTesting.texts(pageView.flipView.currentView!!)
    }

    @Test
    fun everyItemLandsOnExactlyOnePage() {
        val items = (1..14).map { post(it) }
        val pages = pageView(openSection(items)).paginator.groups
        val paged = pages.flatMap { it.items.map { item -> item.id } }
        // The paged ids, flattened in page order, must equal p1 to p14 in order, so no item is
        // dropped, repeated or reordered.
        assertEquals(items.map { it.id }, paged)
        assertTrue(pages.all { it.type == Group.Type.REGULAR })
    }

    @Test
    fun hiddenItemShowsAsHidden() {
        val controller = openSection((1..8).map { post(it) })
        val pageView = pageView(controller)
        // The page is found before hiding, because hiding may change what the page shows.
        val page = pageView.paginator.groups.indexOfFirst { g -> g.items.any { it.id == "p6" } }
        FlipboardManager.instance.user.hideItem(section.findItemById("p6"))
        pageView.flipView.flipTo(page, false)
        val texts = currentTexts(pageView)
        assertTrue(texts.contains("This story is hidden."))
        // The hidden post's title must be gone, not just joined by the notice.
        assertFalse(texts.contains("Story 6"))
    }

    @Test
    fun restoredSectionKeepsItsPage() {
        val controller = openSection((1..8).map { post(it) })
        val before = pageView(controller)
        before.flipView.flipTo(4, false)
        val shown = currentTexts(before)
        // recreate() rebuilds the activity through its saved state; the new page view must come
        // back to page 4 and show the same texts.
        controller.recreate()
        ShadowLooper.idleMainLooper()
        val after = pageView(controller)
        assertEquals(4, after.flipView.currentItem)
        assertEquals(shown, currentTexts(after))
    }
}
