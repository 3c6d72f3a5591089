/*
 * Checks that a user's section list survives a restart through the app's stored data. Sections are
 * added, moved, edited and removed on one User, then read back by a second User with the same uid.
 * restarted builds that second object and calls load, so each read comes from storage, not from
 * the first object's memory. The second test checks that updateUid hands the anonymous user's
 * sections to the new uid and leaves nothing under the old one.
 */
package flipboard.service

import flipboard.app.CoreInitializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The user's sections are kept in the app database and read back as they were on the next start. */
@RunWith(RobolectricTestRunner::class)
class UserSectionsStorageTest {

    @Before
    fun start() {
        // Initialization must run before any User is created, since each test builds and loads a
        // user straight away.
        CoreInitializer.initialize(RuntimeEnvironment.getApplication())
    }

    /**
     * Builds a topic section whose remoteId has the form "flipboard/topic/<id>", the ids the
     * assertions look up.
     */
    private fun section(id: String, title: String) = Section("flipboard/topic/$id", "topic", title, "flipboard", null, false)

    /** What the next start reads: a fresh user object loaded from the database. */
    private fun restarted(uid: String) = User(uid).apply { load(null) }

    @Test
    fun followedSectionsComeBackInOrder_unfollowedOnesStayKnownOnly() {
        val user = User("storage-1").apply { load(null) }
        val science = section("science", "Science")
        val art = section("art", "Art")
        val music = section("music", "Music")
        user.addSection(science, -1, true, false, true, "test", null)
        user.addSection(art, -1, true, false, true, "test", null)
        // Index 0 puts music in front, so after the three adds the order is music, science, art.
        user.addSection(music, 0, true, false, true, "test", null)
        // This meta change is made after the section was added, so the assertion below checks that
        // later edits also reach storage.
        science.meta.authorDisplayName = "Editors"
        // Moving art to index 0 gives art, music, science. Removing music then leaves art,
        // science, the order asserted after the restart.
        user.moveSection(art, 0)
        user.removeSection(music, false)

        val again = restarted("storage-1")
        assertEquals(listOf("flipboard/topic/art", "flipboard/topic/science"), again.sections.map { it.remoteId })
        assertEquals("Science", again.findSection("flipboard/topic/science").title)
        assertEquals("Editors", again.findSection("flipboard/topic/science").meta.authorDisplayName)
        // Music was removed from the list but is still found after the restart, with isInToc
        // false.
        val known = again.findSection("flipboard/topic/music")
        assertNotNull(known)
        assertFalse(known.isInToc)
        // A different uid reads back an empty list, so the stored sections belong to the uid they
        // were saved under.
        assertTrue(restarted("storage-other").sections.isEmpty())
    }

    @Test
    fun aServerGivenIdTakesTheAnonymousUsersSections() {
        val user = User("storage-anon").apply { load(null) }
        user.addSection(section("food", "Food"), -1, true, false, true, "test", null)
        // After the uid changes, the food section is read back under the new uid and no longer
        // under the anonymous one.
        user.updateUid("4711")
        assertEquals(listOf("flipboard/topic/food"), restarted("4711").sections.map { it.remoteId })
        assertTrue(restarted("storage-anon").sections.isEmpty())
    }
}
