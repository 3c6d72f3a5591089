/*
 * Drives a community group from start to finish against the test server. Alice signs in past the
 * first run, searches "cook" and opens the group from the results. Trying to compose as a
 * non-member brings up a join sheet, and picking a photo enables its button. Joining is checked on
 * the server, both the membership and the profile update. The sheet must then close and the
 * section's meta must report membership before the composer is opened from the toolbar again. The
 * posted link is read back from the server's stored section and from the group's feed on screen.
 */
package flipboard.gui.community

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.EditText
import android.widget.TextView
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.personal.TabsApp
import flipboard.gui.search.SearchPhoneActivity
import flipboard.gui.section.SectionTesting
import flipboard.start.AppLaunch
import flipboard.start.NewProcessRunner
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/** Job 20: a non-member posting to a community group is asked to join it first, then posts in its composer. */
@RunWith(NewProcessRunner::class)
class CommunityJoinJobTest {
    @Test
    fun composeInAGroup_asksToJoin_joinsWithTheFilledProfile_thenPosts() {
        // Onboarding is switched off before sign-in, so the search screen is the first activity
        // followed.
        TabsApp.signedIn()
        val app = RuntimeEnvironment.getApplication()
        val search = AppLaunch.follow(Intent(app, SearchPhoneActivity::class.java).putExtra("search_term", "cook"))
        TabsApp.waitForText(search, "Kitchen Science")
        // The group result sits below the first results, so the list is scrolled to its end before
        // waiting for that row.
        TabsApp.scrollToEnd(search, R.id.search_view_results)
        TabsApp.waitForText(search, "Home Cooks")
        val group = AppLaunch.tapText(search, "Home Cooks")
        TabsApp.waitForText(group, "Share your Sunday soup")
        // For a non-member the compose action opens the join sheet checked next, not the composer.
        SectionTesting.find(group.window.decorView, Toolbar::class.java)!!.menu.performIdentifierAction(R.id.menu_flip_compose, 0)
        TabsApp.waitForText(group, "Welcome to Home Cooks")
        assertEquals("Alice Archer", group.findViewById<TextView>(R.id.community_group_join_full_name).text.toString())
        val join = group.findViewById<View>(R.id.community_group_join_button)
        // The button stays disabled until a photo is chosen.
        assertTrue(!join.isEnabled)

        // the photo, picked from the device's images
        group.findViewById<View>(R.id.community_group_join_avatar).performClick()
        val photo = File(app.cacheDir, "me.png")
        // The picker's answer is simulated: the intent started by the avatar tap is answered with
        // RESULT_OK and a file URI, as an image picker returns one.
        shadowOf(group).receiveResult(shadowOf(group).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        assertTrue(join.isEnabled)
        join.performClick()
        // Membership is checked on the server's record for user 1001, not on screen.
        TestServer.waitUntil { "flipboard/magazine/m1002-2" in TestServer.user(1001)!!.communities }
        assertTrue(TestServer.requests().any { it.startsWith("POST v1/userInfo/updateProfile?") })
        // joined: the sheet closes, the group's feed comes again with the new member, who can post to it
        TestServer.waitUntil { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); "Welcome to Home Cooks" !in AppLaunch.texts(group) }
        // The sheet closing is not enough: compose is retried only once the reloaded section's
        // meta says she is a member, with a 10 s wait for that refetch.
        TestServer.waitUntil(10000) { (group as SectionActivity).sectionFragment!!.pageView!!.section.meta.isMember() }
        SectionTesting.find(group.window.decorView, Toolbar::class.java)!!.menu.performIdentifierAction(R.id.menu_flip_compose, 0)
        // This time the action starts an activity, which is brought up from the shadow's next
        // started intent.
        val composer = AppLaunch.start(shadowOf(group).nextStartedActivity)
        val text = composer.findViewById<EditText>(R.id.flip_compose_text)
        val post = composer.findViewById<View>(R.id.flip_compose_post)
        // Whitespace-only text keeps Post disabled.
        text.setText("   ")
        assertFalse(post.isEnabled)
        // the post, with its link, goes to the top of the group's feed, which shows it
        text.setText("Leek soup tonight https://kitchen.example/leek-soup")
        post.performClick()
        // Each poll idles the main looper so the composer can finish after posting.
        TestServer.waitUntil { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); composer.isFinishing }
        // Item 0 of the stored section is the newest entry, and it must carry the posted link as
        // its sourceURL.
        val top = TestServer.server.store.section("flipboard/magazine/m1002-2")!!.getAsJsonArray("items")[0].asJsonObject
        assertEquals("https://kitchen.example/leek-soup", top.get("sourceURL").asString)
        TabsApp.waitForText(group, "Leek soup tonight https://kitchen.example/leek-soup")
    }
}
