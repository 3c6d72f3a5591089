package flipboard.gui.search

import android.content.Intent
import android.support.v7.widget.RecyclerView
import flipboard.app.R
import flipboard.gui.personal.TabsApp
import flipboard.start.AppLaunch
import flipboard.start.NewProcessRunner
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** A kind with more results than its group shows ends in "See all": tapping it puts the rest of that kind in its place. */
@RunWith(NewProcessRunner::class)
class SearchSeeAllTest {
    @Test
    fun seeAll_replacesItsRowWithTheRestOfTheKind() {
        TabsApp.signedIn()
        // "science": 8 topics on the server, of which the group shows 6
        val search = AppLaunch.follow(Intent(RuntimeEnvironment.getApplication(), SearchPhoneActivity::class.java).putExtra("search_term", "science"))
        TabsApp.waitForText(search, "TOPICS")
        val list = search.findViewById<RecyclerView>(R.id.search_view_results)
        list.scrollToPosition(7) // the header and six topics above it
        TabsApp.waitForText(search, "See all Topics")
        val before = list.adapter!!.itemCount
        AppLaunch.tapText(search, "See all Topics")
        TestServer.waitUntil { list.adapter!!.itemCount != before }
        assertEquals(before - 1 + 2, list.adapter!!.itemCount)
        assertTrue(TestServer.requests().any { it.startsWith("GET v1/social/sectionSearch?q=science&categories=topic&") })
        AppLaunch.settle(100)
        assertTrue("See all Topics" !in AppLaunch.texts(search))
    }
}
