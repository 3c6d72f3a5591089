/*
 * Checks what the manifest's providers do at process start. After installProviders,
 * CoreInitializer reports itself initialized, the manager's ids are set, and background work logs
 * the server's experiment groups and reads its remote files. The second test writes the
 * preferences an earlier launch of the same version would leave, then starts the app and checks
 * that the update-alert count is kept. Each test runs in its own sandbox, so the app's state
 * starts empty in every test and any preferences must be seeded before the providers run.
 */
package flipboard.start

import android.content.Context
import flipboard.abtest.ExperimentManager
import flipboard.app.CoreInitializer
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** Job 2: CoreInitializer, created from the manifest before any screen, sets the app up. */
@RunWith(NewProcessRunner::class)
class StartUpJobTest {
    @Test
    fun providerStart_setsUpTheManagerIdsExperimentsAndRemoteFiles() {
        TestServer.start()
        AppLaunch.installProviders()
        assertTrue(CoreInitializer.isInitialized())
        val manager = FlipboardManager.instance
        val ids = RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_ids", Context.MODE_PRIVATE)
        // The tuuid the manager holds is also stored in the separate "flipboard_ids" preferences.
        assertEquals(manager.tuuid, ids.getString("tuuid", null))
        // The device id is expected to be exactly 40 characters long.
        assertEquals(40, manager.udid.length)
        // the server's experiment groups are logged; its remote files are read
        TestServer.waitUntil { "244_1" in ExperimentManager.runningExperiments.split(",") }
        // The first-launch config counts as read once it offers 9 sections to choose from, a
        // number the test server supplies.
        TestServer.waitUntil { ConfigManager.getFirstLaunchConfig()?.SectionsToChooseFrom?.size == 9 }
        assertTrue(TestServer.requests().any { it.startsWith("GET v1/static/dynamicStrings.json") })
    }

    @Test
    fun relaunchOfTheSameVersion_keepsTheUpdateAlertCount() {
        val app = RuntimeEnvironment.getApplication()
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName
        // as an earlier launch of this version left it, after two update alerts
        app.getSharedPreferences(FlipboardManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("lastLaunchedVersion", version).putString("lastLaunchedMinorVersion", "$version.4424")
                .putInt("update_alert_count", 2).commit()
        // The preferences are committed before the server and the providers start, so start-up
        // reads them as an earlier launch left them.
        TestServer.start()
        AppLaunch.installProviders()
        // The stored version is the same as the running one, so start-up keeps the count of 2.
        assertEquals(2, FlipboardManager.sharedPrefs.getInt("update_alert_count", 0))
    }
}
