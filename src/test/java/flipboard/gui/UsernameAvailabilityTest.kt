/*
 * Runs the profile update screen against the test server and types names into its username field,
 * reading the field's helper text and the save button's enabled state. Names that break a local
 * rule get their reason at once, with no request sent. Other names go to the server's
 * checkUsername endpoint, so the tests poll the helper text or the server's request log until the
 * answer arrives.
 */
package flipboard.gui

import flipboard.activities.UpdateAccountActivity
import flipboard.app.CoreInitializer
import flipboard.res.R
import flipboard.service.FlipboardManager
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 22: the user name typed on the profile screen is checked by rule, then with the server. */
@RunWith(RobolectricTestRunner::class)
class UsernameAvailabilityTest {
    private lateinit var field: UsernameEditText
    private lateinit var save: IconButton

    @Before
    fun start() {
        TestServer.start()
        CoreInitializer.initialize(RuntimeEnvironment.getApplication())
        // a reader without an account name (an earlier test may have left its user signed in)
        FlipboardManager.getInstance().let { if (it.user.isLoggedIn) it.resetUserData() }
        val activity = Robolectric.buildActivity(UpdateAccountActivity::class.java).setup().get()
        field = activity.findViewById(R.id.update_account_username)
        save = activity.findViewById(R.id.update_account_save)
    }

    private fun status(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    @Test
    fun aTakenNameIsRefused_aFreeOneAccepted() {
        field.setText("alice")
        // The server answers that this name is taken, and save stays disabled while the name is
        // refused.
        TestServer.waitUntil(20000) { field.helperText == status(R.string.fl_account_reason_taken) }
        assertFalse(save.isEnabled)

        field.setText("brand_new_7")
        TestServer.waitUntil(20000) { field.helperText == status(R.string.fl_account_username_status_available) }
        assertTrue(save.isEnabled)
        // The request log shows that the check reached the server with the typed name.
        assertTrue(TestServer.requests().any { it.startsWith("GET v1/flipboard/checkUsername?username=brand_new_7") })
    }

    @Test
    fun namesOutsideTheRuleAreRefusedWithoutAskingTheServer() {
        // The cases are an empty name (required), two characters (too short), sixteen characters
        // (too long) and hyphens (invalid). These reasons are set straight away, so they are
        // asserted right after setText without waiting.
        val cases = mapOf("" to R.string.fl_account_reason_required, "ab" to R.string.fl_account_reason_too_short,
                "a_name_of_16_chr" to R.string.fl_account_reason_too_long, "a-b-c" to R.string.fl_account_reason_invalid_characters)
        for ((text, reason) in cases) {
            field.setText(text)
            // The typed text is the assert message, so a failure shows which case broke.
            assertEquals(text, status(reason), field.helperText)
            assertFalse(text, field.valid)
            assertFalse(text, save.isEnabled)
        }
        field.setText("valid_name")
        TestServer.waitUntil(20000) { TestServer.requests().any { it.contains("checkUsername") } }
        // Every checkUsername request carries valid_name, which shows none of the refused names
        // was sent.
        assertTrue(TestServer.requests().filter { it.contains("checkUsername") }.all { it.contains("username=valid_name") })
    }

    @Test
    fun aCheckThatFails_leavesLaterNamesChecked() {
        // The base URL is moved under unreachable/ and committed synchronously, so the next check
        // already goes there and fails.
        FlipboardManager.sharedPrefs.edit().putString("flap_baseurl", TestServer.baseUrl + "unreachable/").commit()
        field.setText("first_try_1")
        TestServer.waitUntil(20000) { TestServer.requests().any { it.contains("unreachable/v1/flipboard/checkUsername") } }
        // After the server is started again, a later name must still come back as available, so
        // the failed check does not block later ones.
        TestServer.start()
        field.setText("brand_new_8")
        TestServer.waitUntil(20000) { field.helperText == status(R.string.fl_account_username_status_available) }
    }
}
