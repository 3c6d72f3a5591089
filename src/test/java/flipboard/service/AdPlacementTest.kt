/*
 * Creates an ad manager for a section against the test server and collects the placed ads it
 * passes to its ready callback. The first test checks that an ad is withheld until enough pages
 * are landed, is then offered once for its page, and that landing on it sends the next query with
 * the impression as referrer. The second checks that a section the server has no ad for pages on
 * with none.
 */
package flipboard.service

import android.graphics.Point
import flipboard.app.CoreInitializer
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList

/** Job 29, the placement rule: an ad from the ad server goes in after the pages it asks for. */
@RunWith(RobolectricTestRunner::class)
class AdPlacementTest {
    /**
     * Filled from the ad manager's callback while the test thread polls it, hence the
     * copy-on-write list.
     */
    private val ready = CopyOnWriteArrayList<FLAdManager.PlacedAd>()

    @Before
    fun start() {
        TestServer.start()
        CoreInitializer.initialize(RuntimeEnvironment.getApplication())
    }

    private fun adsFor(sectionId: String) = FLAdManager.create(sectionId, FLAdManager.AdSizeProvider { Point(1080, 1920) }) { ready.add(it) }

    private fun queries(sectionId: String) = TestServer.requests().count { it.startsWith("GET v3/ads/query?section_id=$sectionId&") }

    @Test
    fun aPageAdIsPlacedAfterTheConfiguredPages_andLandingOnItCountsAnImpression() {
        val ads = adsFor("topic/science")
        ads.reinit(0, 0, null)
        TestServer.waitUntil(20000) { ready.isNotEmpty() }
        val placed = ready[0]
        assertEquals(1, placed.ad.min_pages_before_shown)
        // min_pages_before_shown is 1 and no page has been landed yet, so page 0 gets no ad.
        assertNull(ads.nextAdToPlace(0, null, null))

        ads.onPageLanded(0, null, 3, null)
        // After landing on page 0, the same object is offered, and its page is set to 1.
        assertSame(placed, ads.nextAdToPlace(0, null, null))
        assertEquals(1, placed.ad.page)
        ads.recordPlacedAd(placed)
        // Once recorded as placed, the ad is not offered again for the next page.
        assertNull(ads.nextAdToPlace(1, null, null))

        // landing on the ad reports its impression with the query for the next one
        ads.onPageLanded(1, placed.ad, 0, null)
        TestServer.waitUntil(20000) { queries("topic/science") == 2 }
        val next = TestServer.requests().last { it.startsWith("GET v3/ads/query?section_id=topic/science&") }
        // The request text is the assertion message, so a failure shows the query that was
        // actually sent.
        assertTrue(next, "refer_id=${placed.ad.impressionValue}&" in next && "refer_type=impression&" in next)
    }

    @Test
    fun withoutAnAdTheSectionPagesOnWithNone() {
        val ads = adsFor("topic/music")
        ads.reinit(0, 0, null)
        TestServer.waitUntil(20000) { queries("topic/music") == 1 }
        for (page in 0..3) {
            ads.onPageLanded(page, null, 3, null)
            assertNull(ads.nextAdToPlace(page, null, null))
        }
        assertTrue(ready.isEmpty())
        // With no ad received, shouldShowAd stays false across all four pages.
        assertFalse(ads.shouldShowAd())
    }
}
