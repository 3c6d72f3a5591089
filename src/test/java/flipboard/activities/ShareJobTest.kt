/*
 * Sends ACTION_SEND intents into the app as another app would, and checks which screen answers.
 * Each test first brings the app to a signed-in or signed-out state through AppLaunch, then
 * follows the share intent. The sheet's Copy link row is used to read back, through the system
 * clipboard, what the sheet took from the shared content.
 */
package flipboard.activities

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.start.AppLaunch
import flipboard.start.NewProcessRunner
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Job 13: text, a text file or an image shared into the app from another app. */
@RunWith(NewProcessRunner::class)
class ShareJobTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        TestServer.start()
        AppLaunch.installProviders()
    }

    /**
     * A Uri goes in through the Parcelable overload. Any other value is cast to String, so a value
     * of another type throws ClassCastException.
     */
    private fun share(extra: String, value: Any, type: String = "text/plain"): Intent {
        val intent = Intent(Intent.ACTION_SEND).setType(type)
        if (value is Uri) intent.putExtra(extra, value) else intent.putExtra(extra, value as String)
        return intent
    }

    @Test
    fun sharedText_itsLinkIsOfferedOnward() {
        AppLaunch.signInDuringFirstRun("alice@example.com", "stargazer42")
        // Only the URL inside the surrounding text is expected on the clipboard, and copying also
        // finishes the sheet.
        val sheet = AppLaunch.follow(share(Intent.EXTRA_TEXT, "Worth a read: https://example.com/story and more"))
        assertEquals(ShareActivity::class.java, sheet.javaClass)
        AppLaunch.tapText(sheet, "Copy link")
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("https://example.com/story", clip.getItemAt(0).text.toString())
        assertTrue(sheet.isFinishing)
    }

    @Test
    fun sharedTextFileAndImage_reachTheSheet() {
        AppLaunch.signInDuringFirstRun("alice@example.com", "stargazer42")
        val dir = app.getExternalFilesDir(null)!!
        val note = File(dir, "note.txt").apply { writeText("see https://example.com/note") }
        // The text file keeps the default text/plain type. Here only the presence of the Copy link
        // row is checked.
        val fromFile = AppLaunch.follow(share(Intent.EXTRA_STREAM, Uri.fromFile(note)))
        assertTrue(AppLaunch.texts(fromFile).contains("Copy link"))
        // For an image the sheet copies the file's path rather than a link, as the clipboard check
        // below expects.
        val photo = File(dir, "photo.png").apply { writeBytes(ByteArray(8)) }
        val fromImage = AppLaunch.follow(share(Intent.EXTRA_STREAM, Uri.fromFile(photo), "image/png"))
        AppLaunch.tapText(fromImage, "Copy link")
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(photo.path, clip.getItemAt(0).text.toString())
    }

    @Test
    fun signedOut_signInComesFirst() {
        // Onboarding is passed without signing in, so the share is expected to end on the account
        // login screen, the last activity in AppLaunch's trail.
        AppLaunch.pickDuringFirstRun()
        AppLaunch.follow(share(Intent.EXTRA_TEXT, "https://example.com/story"))
        assertEquals(AccountLoginActivity::class.java, AppLaunch.trail.last().javaClass)
    }
}
