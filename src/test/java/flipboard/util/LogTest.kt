/*
 * Checks that a named log writes nothing until enabled and splits long messages into pieces, and
 * that an uncaught exception clears the detail-view count and is uploaded as a crash_report usage
 * event by the next tracker.
 */
package flipboard.util

import flipboard.app.CoreInitializer
import flipboard.service.FlipboardManager
import flipboard.testing.TestServer
import flipboard.usage.UsageTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** Job 2, logging: named logs and the crash report that the next start uploads. */
@RunWith(RobolectricTestRunner::class)
class LogTest {
    @Test
    fun namedLogsWriteOnlyWhenEnabled_inChunks() {
        ShadowLog.clear()
        val log = Log.getLog("logtest")
        log.info("dropped")
        log.enabled = true
        log.info("%s", "x".repeat(5000))
        val written = ShadowLog.getLogsForTag(Log.LOGTAG).map { it.msg }
        // The 9-character "logtest: " prefix plus 5000 x's gives 5009 characters: two chunks of
        // 2048 and 913 left over.
        assertEquals(listOf(2048, 2048, "logtest: ".length + 5000 - 4096), written.map { it.length })
        assertEquals("logtest: xx", written[0].take(11))
    }

    @Test
    fun aCrashIsRecordedAndReportedAtTheNextStart() {
        TestServer.start()
        CoreInitializer.initialize(RuntimeEnvironment.getApplication())
        val manager = FlipboardManager.instance
        HappyUserTracker.incrementDetailViews()
        // Calling the installed default handler directly records the crash without throwing; the
        // thread name is what the report carries as target_id.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread("worker-7"), IllegalStateException("boom"))
        // The crash wipes the detail views counted just before.
        assertFalse(manager.prefs.contains(HappyUserTracker.detailViewsKey))

        // A new tracker plays the next start.
        UsageTracker(manager.appContext, manager.flapClient.httpClient)
        TestServer.waitUntil { TestServer.usageEvents().any { it.get("event_action")?.asString == "crash_report" } }
        val data = TestServer.usageEvents().first { it.get("event_action").asString == "crash_report" }.getAsJsonObject("event_data")
        assertEquals("java.lang.IllegalStateException", data.get("type").asString)
        assertEquals("worker-7", data.get("target_id").asString)
    }
}
