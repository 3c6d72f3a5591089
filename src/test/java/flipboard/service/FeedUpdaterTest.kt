/*
 * Runs FeedUpdater against the test server and inspects a section's items, flags and observer
 * messages. freshSection resets any earlier section with the same id and registers a new one.
 * messagesOf records every message from then on, and awaitIdle waits until fetching stops with
 * items or the end of the feed. The tests cover paging 20 and then 7 items to the end of the feed,
 * and a second refresh that keeps the same item objects. They also cover a failed request that
 * ends the update with an exception and leaves the section able to refresh again.
 */
package flipboard.service

import flipboard.app.CoreInitializer
import flipboard.testing.TestServer
import flipboard.toolbox.NotificationObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** FeedUpdater turns the server's streamed answer into a section's items: refresh, then load more. */
@RunWith(RobolectricTestRunner::class)
class FeedUpdaterTest {
    private val manager get() = FlipboardManager.getInstance()

    @Before
    fun start() {
        TestServer.start()
        CoreInitializer.initialize(RuntimeEnvironment.getApplication())
    }

    /** A section the app has not opened yet. */
    private fun freshSection(id: String) = Section(id, "topic", null, "flipboard", null, false).also {
        // Resetting the old instance clears state an earlier test left under this id.
        manager.user.findSection(id)?.let { old -> old.reset() }
        manager.user.addSection(it)
    }

    /** The messages the section sends its observers from now on. */
    private fun messagesOf(section: Section): List<Section.Message> {
        // The observer may be called on another thread while the test reads the list, hence the
        // copy-on-write list.
        val messages = java.util.concurrent.CopyOnWriteArrayList<Section.Message>()
        section.addObserver(object : NotificationObserver<Section, Section.Message, Any?> {
            override fun onNotification(sender: Section, message: Section.Message, arg: Any?) {
                messages.add(message)
            }
        })
        return messages
    }

    private fun awaitIdle(section: Section) = TestServer.waitUntil(20000) { !section.isFetching && section.itemsLoaded() }

    /**
     * An empty feed counts as loaded once endOfFeed is set, so awaitIdle also returns for a
     * section with no items.
     */
    private fun Section.itemsLoaded() = items.isNotEmpty() || endOfFeed

    @Test
    fun aRefreshGivesTheFirstPage_loadMoreTheRest_thenTheFeedEnds() {
        val section = freshSection("topic/technology")
        val updates = messagesOf(section)
        assertTrue(FeedUpdater.refreshSection(section, false))
        awaitIdle(section)
        val firstPage = section.items.toList()
        // The first page holds 20 items, and the last of them carries the key for the next page.
        assertEquals(20, firstPage.size)
        assertTrue(firstPage.all { it.type != null && it.sectionID == "topic/technology" })
        assertNotNull(firstPage.last().nextPageKey)
        assertFalse(section.endOfFeed)
        assertEquals("Technology", section.title)
        assertTrue(Section.Message.END_UPDATE in updates)

        FeedUpdater.loadMore(section)
        TestServer.waitUntil(20000) { !section.isFetching && section.items.size > 20 }
        // Load more appends 7 items to the first 20, making 27 with distinct ids, and then the
        // feed ends.
        assertEquals(27, section.items.size)
        assertEquals(firstPage, section.items.subList(0, 20))
        assertEquals(27, section.items.map { it.id }.toSet().size)
        assertTrue(section.endOfFeed)
        // The load-more request has to carry the stored page key.
        assertTrue(TestServer.requests().any { it.startsWith("GET v1/users/updateFeed") && "pageKey=" in it })
    }

    @Test
    fun itemsTheAppHoldsComeBackAbbreviated_andKeepTheirObjects() {
        val section = freshSection("topic/science")
        FeedUpdater.refreshSection(section, false)
        awaitIdle(section)
        val before = section.items.toList()
        assertTrue(before.isNotEmpty())

        FeedUpdater.refreshSection(section, false)
        // Counting two POSTs confirms the second refresh was really sent; awaitIdle alone would
        // pass at once because the items from the first refresh are still there.
        TestServer.waitUntil(20000) { TestServer.requests().count { it.startsWith("POST v1/users/updateFeed?sections=topic/science") } == 2 }
        awaitIdle(section)
        assertEquals(before.size, section.items.size)
        // assertSame compares identity, so abbreviated items must be merged into the objects
        // already held rather than replaced.
        before.forEachIndexed { i, item -> assertSame(item, section.items[i]) }
    }

    @Test
    fun aFailedRequestEndsTheUpdateWithTheError() {
        val section = freshSection("topic/travel")
        val updates = messagesOf(section)
        // Points the client at a path the server does not serve, so the request fails.
        manager.sharedPrefs.edit().putString(FlapClient.BASE_URL_KEY, TestServer.baseUrl + "nowhere/").commit()
        try {
            FeedUpdater.refreshSection(section, false)
            TestServer.waitUntil(20000) { Section.Message.END_UPDATE in updates }
        } finally {
            // Restarting the server in finally restores a working base URL even if the wait times
            // out, which the refresh below relies on.
            TestServer.start()
        }
        assertTrue(Section.Message.EXCEPTION in updates)
        assertFalse(section.isFetching)
        assertTrue(section.items.isEmpty())
        // the next refresh may go ahead
        assertTrue(FeedUpdater.refreshSection(section, false))
        awaitIdle(section)
    }
}
