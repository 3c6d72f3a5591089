/*
 * Runs the app's usage tracker against the test server: each test resets the server, initializes
 * the app core, submits tagged section-enter events and polls until the server has them.
 */
package flipboard.usage

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import flipboard.abtest.ExperimentManager
import flipboard.app.CoreInitializer
import flipboard.service.FlipboardManager
import flipboard.testing.TestServer
import flipboard.toolbox.usage.UsageEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** Job 2, usage upload: events go to the usage endpoint in batches; events made offline wait for the next start. */
@RunWith(RobolectricTestRunner::class)
class UsageUploadJobTest {
    /**
     * Each id becomes one enter/section event whose section_id is that id, submitted in the order
     * given.
     */
    private fun submit(vararg ids: String) = ids.forEach {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.section_id, it).submit()
    }

    /**
     * Keeps only ids starting with usage/, so events the app sends by itself during start-up do
     * not change the counts.
     */
    private fun received() = TestServer.usageEvents()
        .mapNotNull { it.getAsJsonObject("event_data")?.get("section_id")?.asString }.filter { it.startsWith("usage/") }

    /**
     * The server is reset first so the app starts with its settings already pointing at the server
     * when the core initializes.
     */
    private fun start(): FlipboardManager {
        TestServer.start()
        CoreInitializer.initialize(RuntimeEnvironment.getApplication())
        return FlipboardManager.instance
    }

    @Test
    fun eventsSubmittedTogetherGoUpInOneRequest() {
        val manager = start()
        submit("usage/1", "usage/2", "usage/3")
        TestServer.waitUntil { received().size == 3 }
        assertEquals(listOf("usage/1", "usage/2", "usage/3"), received())
        // Three events submitted together must have reached the server in exactly one upload.
        assertEquals(1, TestServer.requests().count { it.startsWith("POST v1/usage") })
        val first = TestServer.usageEvents().first { it.getAsJsonObject("event_data")?.get("section_id")?.asString == "usage/1" }
        // The unique_id property must match the id the manager holds for this install.
        assertEquals(manager.udid, first.getAsJsonObject("properties").get("unique_id").asString)
    }

    @Test
    fun eventsCarryTheExperimentsTheInstallIsIn() {
        start()
        // the start-up fetched the server's experiments (experiments.json: 244 and 246, group 1)
        TestServer.waitUntil(10000) { "244_1" in ExperimentManager.runningExperiments }
        submit("usage/ab")
        TestServer.waitUntil { received() == listOf("usage/ab") }
        val event = TestServer.usageEvents().first { it.getAsJsonObject("event_data")?.get("section_id")?.asString == "usage/ab" }
        // ab_tests is compared with the whole running-experiments string, not just the one entry
        // awaited above.
        assertEquals(ExperimentManager.runningExperiments, event.getAsJsonObject("properties").get("ab_tests")?.asString)
    }

    @Test
    fun eventsMadeOfflineAreSentAtTheNextStart() {
        val manager = start()
        val connectivity = manager.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = connectivity.activeNetworkInfo
        val network = shadowOf(connectivity)
        // Fakes a disconnected Wi-Fi network as the active one; online keeps the real one for
        // later.
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        submit("usage/offline-1", "usage/offline-2")
        // the batch is written to the app's files instead of being sent
        val cache = java.io.File(manager.appContext.filesDir, "usage-events.json")
        TestServer.waitUntil { cache.length() > 0 }
        assertEquals(emptyList<String>(), received())

        network.setActiveNetworkInfo(online)
        // Building a new tracker stands in for the next app start; it sends what the file holds
        // once the network is back.
        UsageTracker(manager.appContext, manager.flapClient.httpClient)
        TestServer.waitUntil { received().size == 2 }
        assertEquals(listOf("usage/offline-1", "usage/offline-2"), received())
    }
}
