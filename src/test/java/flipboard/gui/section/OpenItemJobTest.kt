/*
 * Checks where a tap on each kind of feed item in the server's test topic sends the user, by
 * calling openItem on typed items and reading the intent Robolectric records for the next started
 * activity. The section is opened and waited on until the group item has arrived, so every lookup
 * below can find its item. The last step turns a shared preference on and registers a browser with
 * the package manager, so it must stay after the other checks, which expect the in-app detail
 * screen.
 */
package flipboard.gui.section

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ActivityInfo
import android.net.Uri
import flipboard.activities.DetailActivity
import flipboard.activities.SectionActivity
import flipboard.activities.VideoActivity
import flipboard.curatedpackage.PackageFeedActivity
import flipboard.model.Ad
import flipboard.model.NativeAdItem
import flipboard.model.ValidClickableItem
import flipboard.model.toValidItem
import flipboard.service.globalSharedPrefs
import flipboard.start.NewProcessRunner
import flipboard.testing.TestServer
import flipboard.util.ActivityUtils
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(NewProcessRunner::class)
class OpenItemJobTest {

    @Before
    fun setUp() = SectionTesting.startApp()

    @Test
    fun eachKindOfItemOpensWhereItBelongs() {
        val activity = SectionTesting.openTestSection("st-group")
        val section = activity.sectionFragment!!.pageView!!.section
        // Looks the id up among the section's top-level items and falls back to the children of
        // the group item; the !! calls fail the test if the group or the child is missing.
        fun open(id: String): Intent {
            val item = section.findItemById(id) ?: section.findItemById("st-group")!!.items!!.first { it.id == id }
            // toValidItem()!! fails the test if the server item is not accepted as a typed item.
            openItem(item.toValidItem()!!, section, 0, activity, false, null, "test")
            // nextStartedActivity removes the intent it returns, so each call reads only the
            // intent its own openItem produced.
            return shadowOf(activity).nextStartedActivity
        }

        val link = open("st-link-linked")
        assertEquals(SectionActivity::class.java.name, link.component!!.className)
        // The linked section id reaches the section screen with its slash still percent-encoded.
        assertEquals("flipboard/topic%2Flinked", link.getStringExtra("extra_section_id"))
        assertEquals(PackageFeedActivity::class.java.name, open("st-link-package").component!!.className)
        val album = open("st-album")
        assertEquals(DetailActivity::class.java.name, album.component!!.className)
        // An album opens the detail screen in full-screen mode.
        assertEquals(true, album.getBooleanExtra(ActivityUtils.EXTRA_FULL_SCREEN, false))
        val status = open("st-status")
        assertEquals("st-status", status.getStringExtra(ActivityUtils.EXTRA_ITEM_ID))
        // The default of true makes this check fail if the full-screen extra is missing, not only
        // if it is true.
        assertEquals(false, status.getBooleanExtra(ActivityUtils.EXTRA_FULL_SCREEN, true))
        val video = open("st-video")
        assertEquals(VideoActivity::class.java.name, video.component!!.className)
        // trimEnd('/') leaves exactly one slash before "media" whether or not baseUrl ends with
        // one.
        assertEquals(TestServer.baseUrl.trimEnd('/') + "/media/st-video.mp4", video.getStringExtra("video_url"))
        // a native ad that carries a video plays it as well
        openItem(NativeAdItem(section.findItemById("st-video")!!.toValidItem() as ValidClickableItem, Ad(), null, listOf()), section, 0, activity, false, null, "test")
        // The wrapper is built from the video item with an empty Ad, and the started screen
        // follows the wrapped item.
        assertEquals(VideoActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val post = open("st-group-1")
        assertEquals(DetailActivity::class.java.name, post.component!!.className)
        assertEquals("st-group-1", post.getStringExtra(ActivityUtils.EXTRA_ITEM_ID))

        // With custom tabs on and a browser that offers them, a post opens in the browser's tab.
        globalSharedPrefs.edit().putBoolean("was_ever_external_beta", true).commit()
        // A resolver for plain http VIEW intents, plus a service with the CustomTabsService
        // action, makes a custom-tabs browser available.
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://")),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.browser"; name = "Browser" } })
        pm.addServiceIfNotPresent(ComponentName("com.example.browser", "TabsService"))
        pm.addIntentFilterForService(ComponentName("com.example.browser", "TabsService"),
                android.content.IntentFilter("android.support.customtabs.action.CustomTabsService"))
        // Once that browser is available, the same post that opened DetailActivity above now opens
        // as a VIEW intent aimed at the browser.
        val tab = open("st-group-1")
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("com.example.browser", tab.`package`)
        // The test relies on the group's first child being st-group-1, so its sourceURL is the URL
        // the tab must load.
        assertEquals(section.findItemById("st-group")!!.items!![0].sourceURL, tab.dataString)
    }
}
