/*
 * Opens an invited group from search as the signed-in user and checks the invite cover, its author
 * line and its two buttons. Tapping Accept must add user 1001 to the group's contributors on the
 * test server. After that the cover must disappear once frames run.
 */
package flipboard.gui.community

import android.content.Intent
import flipboard.gui.personal.TabsApp
import flipboard.gui.search.SearchPhoneActivity
import flipboard.start.AppLaunch
import flipboard.start.NewProcessRunner
import flipboard.testing.TestServer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Job 20: a group the user is invited to shows the invite cover; accepting makes her a contributor. */
@RunWith(NewProcessRunner::class)
class InviteJobTest {
    @Test
    fun openingAGroupWithAnInvite_showsTheCover_andAcceptTellsTheServer() {
        TabsApp.signedIn()
        val search = AppLaunch.follow(Intent(RuntimeEnvironment.getApplication(), SearchPhoneActivity::class.java).putExtra("search_term", "walkers"))
        TabsApp.waitForText(search, "Night Walkers")
        val group = AppLaunch.tapText(search, "Night Walkers")
        TabsApp.waitForText(group, "Accept")
        val texts = AppLaunch.texts(group)
        // The message carries every text on screen, so a failure shows what was shown instead.
        assertTrue("$texts", "by Carol Diaz" in texts && "Not now" in texts)

        AppLaunch.tapText(group, "Accept")
        // A section with no contributors array counts as an empty list, so the wait keeps polling
        // instead of failing on null.
        val contributors = { TestServer.server.store.section("flipboard/magazine/m1003-3")!!.getAsJsonArray("contributors")?.map { it.asInt } ?: emptyList() }
        TestServer.waitUntil { 1001 in contributors() }
        // Idling 16 ms on each poll lets the cover's removal be laid out.
        TestServer.waitUntil { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); "Accept" !in AppLaunch.texts(group) }
    }
}
