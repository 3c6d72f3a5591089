/*
 * Opens the profile tab of the bottom-navigation home and checks Alice's name, handle, bio,
 * follower count and magazines, then taps a magazine to open its section.
 */
package flipboard.gui.personal

import flipboard.activities.SectionActivity
import flipboard.start.AppLaunch
import flipboard.start.NewProcessRunner
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Job 17: the profile tab of the bottom navigation. */
@RunWith(NewProcessRunner::class)
class ProfileJobTest {
    @Test
    fun tab_showsTheUserAndHerMagazines_andATapOpensAMagazine() {
        val home = TabsApp.home()
        TabsApp.tab(home, 4)
        // Waiting for a magazine title first means the list has loaded before all texts are read
        // at once.
        TabsApp.waitForText(home, "Trail Journal")
        val texts = AppLaunch.texts(home)
        for (shown in listOf("Alice Archer", "@alice", "Looks up a lot. Walks a lot.", "1 followers", "Night Sky Notes")) {
            assertTrue("$shown in $texts", shown in texts)
        }
        val magazine = AppLaunch.tapText(home, "Night Sky Notes")
        assertTrue(magazine is SectionActivity)
        TabsApp.waitForText(magazine, "Planets in line this week")
    }
}
