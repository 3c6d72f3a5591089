/*
 * Types a query into the search screen as the signed-in user. It checks that results are grouped
 * under kind headers and that the query went to the server's section search. It then scrolls to
 * the end to open a group result as a section.
 */
package flipboard.gui.search

import android.content.Intent
import android.widget.TextView
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.personal.TabsApp
import flipboard.start.AppLaunch
import flipboard.start.NewProcessRunner
import flipboard.testing.TestServer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** Job 14: search, as the section toolbar's search opens it. */
@RunWith(NewProcessRunner::class)
class SearchJobTest {
    @Test
    fun typedQuery_showsTheServersResultsByKind_andATapOpensTheResult() {
        TabsApp.signedIn()
        val search = AppLaunch.follow(Intent(RuntimeEnvironment.getApplication(), SearchPhoneActivity::class.java))
        // Setting the input's text stands for typing; no key events are sent, so the search starts
        // from the text change alone.
        search.findViewById<TextView>(R.id.search_view_input).text = "cook"
        TabsApp.waitForText(search, "Kitchen Science")
        val texts = AppLaunch.texts(search)
        for (shown in listOf("TOPICS", "Food", "MAGAZINES", "Kitchen Science", "by Bob Brown")) assertTrue("$shown in $texts", shown in texts)
        assertTrue(TestServer.requests().any { it.startsWith("GET v1/social/sectionSearch?q=cook&") })

        // The group result lies below the first screenful, so it only shows after scrolling.
        TabsApp.scrollToEnd(search, R.id.search_view_results)
        TabsApp.waitForText(search, "Home Cooks")
        val group = AppLaunch.tapText(search, "Home Cooks")
        assertTrue(group is SectionActivity)
        TabsApp.waitForText(group, "Share your Sunday soup")
    }
}
