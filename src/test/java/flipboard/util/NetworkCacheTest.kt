package flipboard.util

import flipboard.app.CoreInitializer
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/** Job 32: a prefetched page is kept in the download cache and read back from it without the network. */
@RunWith(RobolectricTestRunner::class)
class NetworkCacheTest {
    @Test
    fun prefetchedPagesAreReadFromTheCache() {
        TestServer.start()
        CoreInitializer.initialize(RuntimeEnvironment.getApplication())
        val url = TestServer.baseUrl + "articles/topic%2Fscience"
        val count = AtomicInteger()
        val bytes = AtomicLong()
        NetworkCache.prefetchCounted(url, count, bytes)
        TestServer.waitUntil { count.get() == 1 }

        val cached = NetworkCache.fetchBytesWithType(url)!!
        assertEquals(bytes.get(), cached.first.size.toLong())
        assertEquals("text/html", cached.second.type() + "/" + cached.second.subtype())
        assertEquals(1, TestServer.requests().count { it.startsWith("GET articles/topic/science") })
        // a page never fetched is not in the cache, and is not fetched either
        assertNull(NetworkCache.fetchBytesWithType(TestServer.baseUrl + "articles/topic%2Fspace"))
        assertEquals(0, TestServer.requests().count { it.startsWith("GET articles/topic/space") })
    }
}
