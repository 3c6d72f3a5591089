/*
 * Turns on the new article reader through the settings screen, opens a topic section from a bare
 * host activity, and opens a story from a group item in the reader. It then checks three things:
 * the reader's current page loads the story's URL, a link to a sibling story is left to the web
 * view, and back steps back inside the web view instead of finishing the activity. History is
 * pushed by hand on the shadow web view so that going back has an entry to return to.
 */
package flipboard.detail

import android.app.Activity
import android.content.Intent
import flipboard.activities.SettingsActivity
import flipboard.flip.FlipView
import flipboard.activities.SectionActivity
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.SectionTesting
import flipboard.gui.section.openItem
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.start.AppLaunch
import flipboard.start.NewProcessRunner
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(NewProcessRunner::class)
class ArticleReaderJobTest {

    @Before
    fun setUp() = SectionTesting.startApp()

    @Test
    fun storyOpensInTheReaderAndBackGoesBackInIt() {
        // the new reader is a switch of the settings
        AppLaunch.tapText(AppLaunch.follow(Intent(RuntimeEnvironment.getApplication(), SettingsActivity::class.java)), "New article reader")
        // Tapping the settings row must have set this preference to true.
        assertTrue(FlipboardManager.instance.prefs.getBoolean("pref_key_show_new_detail_view", false))
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        SectionNavigator.forSectionIdParams("flipboard/topic%2Fsectiontest", "Section test", "flipboard", "topic").openSection(host, "test")
        val sectionActivity = AppLaunch.start(shadowOf(host).nextStartedActivity) as SectionActivity
        val section = sectionActivity.sectionFragment!!.pageView!!.section
        // The section loads asynchronously, so this polls up to ten seconds for the group item.
        TestServer.waitUntil(10000) { section.findItemById("st-group") != null }
        // Index 1 of the group's items is the story opened; index 2 later serves as the link
        // target.
        val story = section.findItemById("st-group")!!.items!![1]
        openItem(story.toValidItem()!!, section, 0, sectionActivity, false, null, "test")

        // The reader opens on the story's page, which loads the story's web page.
        val reader = AppLaunch.start(shadowOf(sectionActivity).nextStartedActivity) as DetailViewActivity
        // Idling lets the reader lay out its FlipView, so its current view exists before it is
        // looked up.
        ShadowLooper.idleMainLooper()
        val pager = SectionTesting.find(reader.window.decorView, FlipView::class.java)!!
        val page = pager.currentView as DetailWebItemView
        assertEquals(story.sourceURL, shadowOf(page.webView).lastLoadedUrl)
        // The page is fetched straight from the test server to confirm the URL really serves that
        // story.
        assertTrue("<h1>Coast story 2</h1>" in java.net.URL(story.sourceURL).readText())

        // A link to another story loads in the reader; back then goes back in the reader.
        val next = section.findItemById("st-group")!!.items!![2].sourceURL!!
        // A false return means the web view loads the link itself, so the link stays inside the
        // reader.
        assertFalse(shadowOf(page.webView).webViewClient.shouldOverrideUrlLoading(page.webView, next))
        // (the shadow web view keeps no history of its own: the pages are recorded as a web view does)
        shadowOf(page.webView).pushEntryToHistory(story.sourceURL)
        page.webView.loadUrl(next)
        shadowOf(page.webView).pushEntryToHistory(next)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // With two history entries, back returns the web view to the story's URL and the activity
        // keeps running.
        reader.onBackPressed()
        assertEquals(story.sourceURL, page.webView.url)
        assertFalse(reader.isFinishing)
    }
}
