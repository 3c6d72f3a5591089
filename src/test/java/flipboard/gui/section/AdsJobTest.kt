package flipboard.gui.section

import android.app.Activity
import flipboard.activities.SectionActivity
import flipboard.start.AppLaunch
import flipboard.start.NewProcessRunner
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 29 as a user meets the server's ads while flipping sections. */
@RunWith(NewProcessRunner::class)
class AdsJobTest {

    @Before
    fun setUp() = SectionTesting.startApp()

    private fun open(remoteId: String, title: String): SectionActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        SectionNavigator.forSectionIdParams(remoteId, title, "flipboard", "topic").openSection(host, "test")
        return AppLaunch.start(shadowOf(host).nextStartedActivity) as SectionActivity
    }

    /** Flips on, page by page, until a page shows [text]. */
    private fun flipTo(activity: SectionActivity, text: String) {
        val flipView = activity.sectionFragment!!.pageView!!.flipView
        TestServer.waitUntil(30000) {
            val page = flipView.currentView
            (page != null && text in SectionTesting.texts(page)).also {
                if (!it && flipView.adapter!!.count > flipView.currentItem + 1) flipView.flipTo(flipView.currentItem + 1, false)
            }
        }
    }

    @Test
    fun aTapOnANativeAdSendsItsClick() {
        val activity = open("flipboard/topic%2Fsectiontest", "Section test")
        flipTo(activity, "Walking boots for every trail")
        AppLaunch.trail += activity
        AppLaunch.tapText(activity, "Walking boots for every trail")
        TestServer.waitUntil { TestServer.adEvents().any { it["kind"] == "track" && it["name"] == "click-st-native" } }
        assertEquals(listOf("click-st-native"), TestServer.adEvents().filter { it["kind"] == "click" }.map { it["click_value"] })
    }

    @Test
    fun anAdIsNotPlacedOnAPageWithUnsafeStories() {
        val activity = open("topic/food", "Food")
        flipTo(activity, "A cookware sale this week")
        val pages = activity.sectionFragment!!.pageView!!.paginator.groups.map { g -> g.items.map { it.refersTo?.id ?: it.id } }
        val unsafe = (8..14).map { "food-$it" }
        assertTrue(pages.toString(), pages.none { "ad-bs-item" in it && it.any { id -> id in unsafe } })
    }
}
