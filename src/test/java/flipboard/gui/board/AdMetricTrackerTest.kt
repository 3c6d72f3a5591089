/*
 * Feeds playback positions into AdMetricTracker.reportQuartileProgress with a 30f duration, the
 * metric values below and one tracking object whose URLs point at the test server. The shared
 * fired array records which of the five quartiles were already sent, so repeated or later calls
 * skip them. Results are read back from the server's ad event log, split into metric events and
 * tracking hits.
 */
package flipboard.gui.board

import flipboard.app.CoreInitializer
import flipboard.model.AdMetricValues
import flipboard.model.Tracking
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 29: a video ad's playback quartiles reach the ad server, each once. */
@RunWith(RobolectricTestRunner::class)
class AdMetricTrackerTest {
    /**
     * Only the five quartile slots are filled, named q0 to q100, so each sent metric shows which
     * quartile fired.
     */
    private val metrics = AdMetricValues(null, null, null, null, null, null, null, null, null,
            "q0", "q25", "q50", "q75", "q100", null, null, null, null, null, null, null)
    private lateinit var trackings: List<Tracking>
    /**
     * One flag per quartile, kept across play calls within a test. JUnit builds a new instance for
     * each test, so every test starts with all five flags false.
     */
    private val fired = BooleanArray(5)

    @Before
    fun start() {
        TestServer.start()
        CoreInitializer.initialize(RuntimeEnvironment.getApplication())
        fun urls(name: String) = listOf(TestServer.baseUrl + "v3/ads/track/" + name)
        trackings = listOf(Tracking(urls("start"), urls("firstQuartile"), urls("midpoint"), urls("thirdQuartile"), urls("complete")))
    }

    /**
     * Only the position changes between calls; every other argument stays fixed.
     */
    private fun play(position: Int) =
            AdMetricTracker.reportQuartileProgress(null, position, metrics, null, 30f, null, trackings, fired, false, false)

    private fun metricsSent() = TestServer.adEvents().filter { it["kind"] == "metric" }.map { it["metric"] }
    private fun tracked() = TestServer.adEvents().filter { it["kind"] == "track" }.map { it["name"] }

    @Test
    fun eachQuartileIsSentOnce_inTheOrderPlayed() {
        // each position, and how many quartiles have been sent once the player reached it
        for ((position, sent) in listOf(0 to 1, 10 to 1, 25 to 2, 40 to 2, 50 to 3, 50 to 3, 75 to 4, 99 to 4, 100 to 5, 100 to 5)) {
            // For example, 40 adds nothing after 25 had sent two, and a repeated 50 or 100 sends
            // nothing new.
            play(position)
            // Sends are asynchronous, so each step waits until at least the expected count has
            // arrived before moving on.
            TestServer.waitUntil(20000) { metricsSent().size >= sent && tracked().size >= sent }
        }
        assertEquals(listOf("q0", "q25", "q50", "q75", "q100"), metricsSent())
        assertEquals(listOf("start", "firstQuartile", "midpoint", "thirdQuartile", "complete"), tracked())
    }

    @Test
    fun aJumpSendsTheQuartilesSkipped_anOutOfRangePositionNothing() {
        // Jumping straight to 60 sends every quartile passed (0, 25 and 50) in any order, hence
        // the set comparison.
        play(60)
        TestServer.waitUntil(20000) { metricsSent().size == 3 && tracked().size == 3 }
        assertEquals(setOf("q0", "q25", "q50"), metricsSent().toSet())

        // -5 and 101 fall outside 0 to 100 and send nothing, the second 60 repeats quartiles
        // already sent, and 100 then sends the remaining 75 and 100.
        play(-5)
        play(101)
        play(60)
        play(100)
        TestServer.waitUntil(20000) { metricsSent().size >= 5 && tracked().size >= 5 }
        // The metrics are sorted by the number after q, since the jumps may deliver them in any
        // order. Exactly five tracking hits shows that no quartile was sent twice.
        assertEquals(listOf("q0", "q25", "q50", "q75", "q100"), metricsSent().sortedBy { it!!.drop(1).toInt() })
        assertEquals(5, tracked().size)
    }
}
