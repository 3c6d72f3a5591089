/*
 * Signs in during the tablet first run against the test server and checks the contents screen. It
 * must be a TabletTocActivity that shows the account's name and its followed sections, and a tap
 * on a section tile must open a different screen. The tablet qualifiers are set before the server
 * and the providers start, so the app comes up in its tablet layout.
 */
package flipboard.home

import flipboard.start.AppLaunch
import flipboard.start.AppStart
import flipboard.start.NewProcessRunner
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Job 21: the tablet contents: the cover, the account header and a tile per followed section. */
@RunWith(NewProcessRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TabletHomeJobTest {
    @Test
    fun contentsShowTheUsersSections_aTileOpensItsSection() {
        RuntimeEnvironment.setQualifiers(AppStart.SIZES["tablet"])
        TestServer.start()
        AppLaunch.installProviders()
        val toc = AppLaunch.signInDuringFirstRun("alice@example.com", "stargazer42")
        assertEquals(TabletTocActivity::class.java, toc.javaClass)
        TestServer.waitUntil { AppLaunch.texts(toc).containsAll(listOf("Alice Archer", "Science", "Space", "Travel")) }
        val section = AppLaunch.tapText(toc, "Travel")
        // The opened class's simple name is the failure message, so a failure shows which screen
        // opened.
        assertTrue(section.javaClass.simpleName, section !== toc)
    }
}
