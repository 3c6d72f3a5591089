/*
 * Opens a test section, saves it for offline from its toolbar menu and waits until the server has
 * served the article script and stylesheet; then, with the network reported down, opens the story
 * reader and asks its WebView client for the script URL directly.
 */
package flipboard.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.support.v7.widget.Toolbar
import android.webkit.WebView
import flipboard.activities.DetailActivity
import flipboard.app.R
import flipboard.gui.section.SectionTesting
import flipboard.start.NewProcessRunner
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** Job 32: a section saved for offline is read offline, with what its article pages load served from the download cache. */
@RunWith(NewProcessRunner::class)
class NetworkCacheTest {
    @Test
    fun aSectionSavedForOfflineIsReadOfflineWithItsPagesScripts() {
        SectionTesting.startApp()
        val activity = SectionTesting.openTestSection("st-1")
        val section = activity.sectionFragment!!.pageView!!.section
        val script = TestServer.baseUrl + "media/flipmag-1.js"
        // Counts server requests for the script, so a second fetch would show up.
        fun scriptRequests() = TestServer.requests().count { it.startsWith("GET media/flipmag-1.js") }

        SectionTesting.find(activity.window.decorView, Toolbar::class.java)!!.menu.performIdentifierAction(R.id.section_sync_offline, 0)
        // Up to 20 seconds for the offline download to fetch the script once and the stylesheet.
        TestServer.waitUntil(20000) { scriptRequests() == 1 && TestServer.requests().any { it.startsWith("GET media/article.css") } }

        // offline, the story's page loads its script from the download cache
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        val reader = Robolectric.buildActivity(DetailActivity::class.java, ActivityUtils.intentFor(activity, "st-1", section.remoteId, false, "test")).setup().get()
        val webView = SectionTesting.find(reader.window.decorView, WebView::class.java)!!
        // Calling shouldInterceptRequest directly shows what the page would get for the script
        // without any real page load.
        val response = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, script)!!
        // The served bytes must equal the file the server serves from stubs/server/data.
        assertEquals(String(java.io.File("stubs/server/data/media/flipmag-1.js").readBytes()), response.data.readBytes().toString(Charsets.UTF_8))
        // Still one request: the offline read did not go back to the server.
        assertEquals(1, scriptRequests())
    }
}
