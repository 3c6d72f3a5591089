/*
 * Checks that MraidScript returns the bridge script from the assets file and that MraidView puts
 * it ahead of the creative's markup in the HTML it loads into its WebView. It also checks that an
 * open command the creative sends as a URL goes to the browser callback.
 */
package flipboard.mraid

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Job 29, MRAID: a creative is loaded with the app's mraid.js bridge in front of it, and its calls come back to the app. */
@RunWith(RobolectricTestRunner::class)
class MraidScriptTest {
    @Test
    fun creativeGetsTheBridge_andItsOpenCallReachesTheApp() {
        val context = RuntimeEnvironment.getApplication()
        val script = File("src/main/assets/mraid.js").readText()
        // Comparing against the raw asset file ties the returned script to that one file on disk.
        assertEquals(script, MraidScript.getScript(context))

        val view = MraidView(context)
        val opened = mutableListOf<String>()
        view.setMraidNativeFeatureOpenBrowser { opened += it }
        view.loadMraid("<div id=\"ad\">Ad</div>", false)
        val html = shadowOf(view.webView).lastLoadDataWithBaseURL.data
        // indexOf returns -1 when text is absent, so this range check fails if the script is
        // missing and also if it comes after the creative.
        assertTrue(html.indexOf(script) in 0 until html.indexOf("<div id=\"ad\">"))

        val client = shadowOf(view.webView).webViewClient
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(view.webView, "mraid://open?url=" + android.net.Uri.encode("https://shop.example/landing")))
        assertEquals(listOf("https://shop.example/landing"), opened)
    }
}
