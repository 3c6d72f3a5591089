/*
 * Opens a package section from a bare host activity, follows the started intent to the package
 * feed, and waits until the adapter's last row is the actions item. Rows are then scrolled into
 * view one at a time and their texts collected in first-seen order, which checks the feed's order
 * from top to bottom. Finally a story row is tapped to check the detail screen it opens and the
 * item id it receives.
 */
package flipboard.curatedpackage

import android.app.Activity
import flipboard.activities.DetailActivity
import flipboard.app.R
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.SectionTesting
import flipboard.start.AppLaunch
import flipboard.start.NewProcessRunner
import flipboard.testing.TestServer
import flipboard.util.ActivityUtils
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
class PackageFeedJobTest {

    @Before
    fun setUp() = SectionTesting.startApp()

    @Test
    fun packageFeedListsItsRowsAndOpensAStory() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        SectionNavigator.forSectionIdParams("sid/package-test", "Package test", "flipboard", "package").openSection(host, "test")
        val feed = AppLaunch.follow(shadowOf(host).nextStartedActivity) as PackageFeedActivity
        val list = feed.findViewById<ActivePageRecyclerViewWrapper>(R.id.package_feed_recyclerview_wrapper).recyclerView
        val rows = (list.adapter as PackageAdapter).items
        // The wait polls for up to ten seconds until the actions row sits last, which the test
        // takes as the feed being fully built.
        TestServer.waitUntil(10000) { rows.lastOrNull() is ActionsItem }

        // Scrolled from top to bottom: the cover, the numbered group under its header, the loose
        // items, then the actions row at the end of the feed.
        val seen = ArrayList<String>()
        for (i in rows.indices) {
            list.scrollToPosition(i)
            // A short idle of the main looper lets the scroll lay out and bind the new row before
            // its texts are read.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            AppLaunch.texts(feed).forEach { if (it !in seen) seen += it }
        }
        val expected = listOf("Package test", "Top three", "1. Package story 1", "3. Package story 3", "A post in the package",
                "That's the package for today.", "A short film", "Linked")
        // Texts outside the expected list are filtered out, so only the relative order of the
        // listed texts is checked. Story 2 is not among them, so it is not checked either way.
        assertEquals(expected, seen.filter { it in expected })

        // A tap on a story opens it.
        list.scrollToPosition(rows.indexOfFirst { it is PostPackageItem })
        // The first post row is scrolled in and bound before the tap, so its title is on screen.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        val opened = AppLaunch.tapText(feed, "1. Package story 1")
        assertTrue(opened is DetailActivity)
        // The opened detail screen carries the tapped item's id as an extra.
        assertEquals("pt-g1", opened.intent.getStringExtra(ActivityUtils.EXTRA_ITEM_ID))
    }
}
