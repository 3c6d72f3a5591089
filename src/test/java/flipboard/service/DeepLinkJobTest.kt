/*
 * Opens links through the app's URL handler and app-link handler activities, then follows the
 * intents they start from the shadow application's started-activity queue. Setup signs out and
 * drains that queue, so nextStarted returns only intents from the current test. A section link
 * creates the section with its title, and the section loads items once its screen is set up. Short
 * links are lengthened by the server into a magazine section, a web page or an error toast.
 * Sign-in and sign-up commands choose their target from the stored signed-in flag. An app link is
 * resolved through a placeholder section.
 */
package flipboard.service

import android.content.Intent
import android.net.Uri
import flipboard.activities.AccountLoginActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.app.CoreInitializer
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 12: links opened in the app (VIEW intents) reach the screen they name. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkJobTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        TestServer.start()
        CoreInitializer.initialize(app)
        FlipboardManager.getInstance().setNeedsOnboarding(false)
        // signed out, as the links below expect (an earlier test may have left its user signed in)
        FlipboardManager.onLogout()
        FlipboardManager.getInstance().let { if (it.user.isLoggedIn) it.resetUserData() }
        // Each call pops one intent, so the loop stops at the first null with the queue empty.
        while (shadowOf(app).nextStartedActivity != null) { /* drop what earlier tests started */ }
    }

    private fun open(link: String): FlipboardUrlHandler =
            Robolectric.buildActivity(FlipboardUrlHandler::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().get()

    private fun nextStarted(): Intent {
        var next: Intent? = null
        // Polls because a handler may start its activity only after a server round trip; the
        // intent is kept in next because reading the queue removes it.
        TestServer.waitUntil(20000) { shadowOf(app).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    @Test
    fun aSectionLinkOpensTheSectionWithItsItemsFromTheServer() {
        // The section id is percent-encoded in the path, and the check below expects %2F decoded
        // back to a slash.
        val handler = open("flipboard://showsection/topic%2Ftechnology?title=Technology")
        assertTrue(handler.isFinishing)
        val intent = nextStarted()
        assertEquals(SectionActivity::class.java.name, intent.component!!.className)
        assertEquals("topic/technology", intent.getStringExtra("extra_section_id"))
        // The handler has already added the section to the user's list, titled from the link's
        // title parameter.
        val section = FlipboardManager.getInstance().user.findSection("topic/technology")
        assertEquals("Technology", section.title)

        Robolectric.buildActivity(SectionActivity::class.java, intent).setup()
        // Items arrive only after the section screen is set up and fetches them.
        TestServer.waitUntil(20000) { section.items.isNotEmpty() }
    }

    @Test
    fun aShortLinkIsLengthenedByTheServer_anUnknownOneShowsAnError() {
        open("https://flip.it/night-sky")
        val intent = nextStarted()
        assertEquals(SectionActivity::class.java.name, intent.component!!.className)
        assertEquals("flipboard/magazine/m1001-1", intent.getStringExtra("extra_section_id"))
        // Shows that the magazine id came from the server's lengthening endpoint rather than from
        // the link text.
        assertTrue(TestServer.requests().any { it.startsWith("GET v1/flipboard/lengthenURL") })

        open("https://flip.it/tech")
        val web = nextStarted()
        assertEquals(Intent.ACTION_VIEW, web.action)
        // A lengthened link that names no section is opened as a plain VIEW intent for the web
        // page.
        assertEquals("https://example.org/topic/technology", web.dataString)

        open("https://flip.it/no-such-link")
        val error = app.getString(flipboard.core.R.string.compose_url_shorten_error)
        // An unknown link is reported only by a toast, so the test waits for its text.
        TestServer.waitUntil(20000) { ShadowToast.getTextOfLatestToast() == error }
    }

    @Test
    fun signInAndSignUpCommandsOpenTheAccountScreens() {
        open("flipboard://showsignin?service=googleplus")
        val signIn = nextStarted()
        assertEquals(ServiceLoginActivity::class.java.name, signIn.component!!.className)
        assertEquals("googleplus", signIn.getStringExtra("service"))

        // signed out: the sign-up command asks to sign in
        open("flipboard://showsignup")
        assertEquals(AccountLoginActivity::class.java.name, nextStarted().component!!.className)

        // signed in: it brings the home to the front
        FlipboardManager.getInstance().sharedPrefs.edit().putBoolean(AccountLoginActivity.signedInPrefKey, true).commit()
        open("flipboard://showsignup")
        val home = nextStarted()
        assertEquals(LaunchActivity.createIntent(app, "x").component, home.component)
        // Masking keeps just these two flags, so other flags on the intent do not affect the
        // comparison.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_CLEAR_TOP,
                home.flags and (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_CLEAR_TOP))

        // signed out again: it asks to sign in
        FlipboardManager.onLogout()
        open("flipboard://showsignup")
        assertEquals(AccountLoginActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun aFacebookAppLinkOpensTheSectionTheServerResolves() {
        Robolectric.buildActivity(FacebookDeepLinkHandler::class.java,
                Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/topic/science"))).create()
        val intent = nextStarted()
        val sectionId = intent.getStringExtra("extra_section_id")!!
        // The handler first creates a placeholder section whose id starts with resolve/;
        // refreshing it gives the section the real remote id and loads its items.
        assertTrue(sectionId.startsWith("resolve/flipboard/"))
        val section = FlipboardManager.getInstance().user.findSection(sectionId)
        assertNotNull(section)
        FeedUpdater.refreshSection(section, false)
        TestServer.waitUntil(20000) { section.remoteId == "topic/science" && section.items.isNotEmpty() }
    }
}
