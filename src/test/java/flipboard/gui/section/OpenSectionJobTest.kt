package flipboard.gui.section

import android.app.Activity
import android.content.Intent
import flipboard.activities.SectionActivity
import flipboard.curatedpackage.PackageFeedActivity
import flipboard.service.FlipboardManager
import flipboard.start.AppLaunch
import flipboard.start.NewProcessRunner
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(NewProcessRunner::class)
class OpenSectionJobTest {

    @Before
    fun setUp() = SectionTesting.startApp()

    private val host: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /** Opens the section as a tap on it does, with the layout preference at [style]; the intent sent. */
    private fun open(id: String, type: String, style: String): Intent {
        FlipboardManager.instance.prefs.edit().putString("pref_key_section_layout_display_style", style).commit()
        SectionNavigator.forSectionIdParams(id, null, "flipboard", type).openSection(host, "test")
        return shadowOf(host).nextStartedActivity
    }

    @Test
    fun sectionOpensInTheLayoutThePreferenceAsks() {
        // By default the section decides: a package opens as its feed, a topic as flip pages.
        val packageFeed = open("sid/package-test", "package", "0")
        assertEquals(PackageFeedActivity::class.java.name, packageFeed.component!!.className)
        assertEquals("sid/package-test", packageFeed.getStringExtra(PackageFeedActivity.EXTRA_SECTION_ID))
        val pages = open("flipboard/topic%2Fsectiontest", "topic", "0")
        assertEquals(SectionActivity::class.java.name, pages.component!!.className)
        // "1" forces the package layout, "2" the flip pages.
        assertEquals(PackageFeedActivity::class.java.name, open("flipboard/topic%2Fsectiontest", "topic", "1").component!!.className)
        assertEquals(SectionActivity::class.java.name, open("sid/package-test", "package", "2").component!!.className)

        // The flip pages show the section's stories from the server.
        val activity = AppLaunch.start(pages) as SectionActivity
        val flipView = activity.sectionFragment!!.pageView!!.flipView
        TestServer.waitUntil(10000) { flipView.currentView?.let { "River towns" in SectionTesting.texts(it) } == true }
        // made anew from its saved state (the screen turned), it still knows its section
        assertSame(activity.getSection()!!, Robolectric.buildActivity(SectionActivity::class.java, pages).setup().recreate().get().getSection())
    }
}
