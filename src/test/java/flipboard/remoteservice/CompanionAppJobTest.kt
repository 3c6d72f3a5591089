/*
 * Reads the signed-in user through the app's content provider, as an outside app would, and opens
 * the profile shim activity. The provider test expects one row whose columns match the test user
 * and the manager's device identifiers. It then signs out and expects an empty cursor. The shim
 * test starts the shim with and without a page_type extra and follows the activity it starts.
 */
package flipboard.remoteservice

import android.content.Intent
import android.net.Uri
import flipboard.activities.BriefingProfileShim
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.ProfileActivity
import flipboard.gui.board.HomeApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 27: the companion app reads the signed-in user through the app's provider. */
@RunWith(RobolectricTestRunner::class)
class CompanionAppJobTest {
    private val uri = Uri.parse("content://flipboard.app.user/user")

    /**
     * ContentResolver.query returns null when no provider answers the URI, so the non-null
     * assertion fails the test at once in that case.
     */
    private fun query() = RuntimeEnvironment.getApplication().contentResolver.query(uri, null, null, null, null)!!

    @Test
    fun providerAnswersTheSignedInUser() {
        val manager = HomeApp.start()
        query().use { cursor ->
            assertEquals(1, cursor.count)
            cursor.moveToFirst()
            fun col(name: String) = cursor.getString(cursor.getColumnIndexOrThrow(name))
            assertEquals("alice", col("username"))
            assertEquals("Alice Archer", col("displayName"))
            // Every column is read as a string, so the magazine count and both uid columns compare
            // as text.
            assertEquals("2", col("numberOfMagazine"))
            assertEquals("1001", col("uid"))
            assertEquals("1001", col("uid-long"))
            assertEquals(manager.udid, col("udid"))
            assertEquals(manager.tuuid, col("tuuid"))
        }
        // signed out: no row
        manager.resetUserData()
        // Signed out, the provider still returns a cursor, just with zero rows.
        query().use { assertEquals(0, it.count) }
    }

    @Test
    fun profileShimOpensTheAccountsPageOrTheProfile() {
        HomeApp.start()
        fun open(pageType: Int?): Intent {
            val intent = Intent(RuntimeEnvironment.getApplication(), BriefingProfileShim::class.java)
            pageType?.let { intent.putExtra("page_type", it) }
            val shim = Robolectric.buildActivity(BriefingProfileShim::class.java, intent).setup().get()
            // The shim forwards and finishes during setup, so it must already be finishing.
            assertTrue(shim.isFinishing)
            return shadowOf(shim).nextStartedActivity
        }
        // A page_type of 1 leads to the accounts page; no extra and 0 both lead to the profile, as
        // the last two checks show.
        val accounts = Robolectric.buildActivity(GenericFragmentActivity::class.java, open(1)).setup().get()
        assertEquals("Your accounts", accounts.title)
        assertTrue(shadowOf(accounts.window.decorView).innerText().contains("alice"))
        assertEquals(ProfileActivity::class.java.name, open(null).component!!.className)
        assertEquals(ProfileActivity::class.java.name, open(0).component!!.className)
    }
}
