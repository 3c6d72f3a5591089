/*
 * Checks the conditional download of a cached remote file against the test server. The first
 * refresh downloads the file and saves its ETag in shared preferences. The second is answered as
 * not modified and delivers the same bytes. After the server's copy is replaced, the third
 * delivers the new content. Refreshes report through the listener on another thread, so results
 * are gathered in a CopyOnWriteArrayList and each step waits for the list to grow before
 * asserting.
 */
package flipboard.service

import flipboard.app.CoreInitializer
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A remote JSON file is downloaded once, then asked for with its ETag: 304 keeps the copy. */
@RunWith(RobolectricTestRunner::class)
class WatchedFileTest {
    private val name = "externalLibraryFeeds.json"

    @Before
    fun start() {
        TestServer.start()
        CoreInitializer.initialize(RuntimeEnvironment.getApplication())
    }

    @Test
    fun aDownloadIsNew_anUnchangedFileIsNotModified_aChangedOneIsNewAgain() {
        val file = FlipboardManager.getInstance().getCachedFile(name)
        // Deleting the local copy makes the first delivery come from a download and not from a
        // copy left on disk.
        file.localFile.delete()
        val seen = java.util.concurrent.CopyOnWriteArrayList<Pair<String, Boolean>>()
        file.addListener(object : WatchedFile.Listener {
            override fun onContent(path: String, bytes: ByteArray, notModified: Boolean) {
                seen.add(String(bytes) to notModified)
            }

            override fun onFailure(message: String) {}

            override fun onServiceDown(message: String?) {}
        })

        file.refresh()
        // Each wait allows up to 20000 ms, because the reply arrives from background work.
        TestServer.waitUntil(20000) { seen.size == 1 }
        assertFalse(seen[0].second)
        assertNotNull(FlipboardManager.sharedPrefs.getString("ETag-$name", null))

        file.refresh()
        TestServer.waitUntil(20000) { seen.size == 2 }
        assertTrue(seen[1].second)
        // The not-modified delivery hands back the same bytes the first download gave.
        assertEquals(seen[0].first, seen[1].first)

        // Replacing the file on the server makes the next conditional request return content that
        // differs from the cached copy.
        TestServer.server.store.putStaticFile(name, "{\"feeds\":[\"new-feed\"]}")
        file.refresh()
        TestServer.waitUntil(20000) { seen.size == 3 }
        assertFalse(seen[2].second)
        assertTrue(seen[2].first.contains("new-feed"))
        // Three GET requests for the file reach the server, one per refresh, so the not-modified
        // case also asks the server.
        assertEquals(3, TestServer.requests().count { it.startsWith("GET v1/static/$name") })
    }
}
