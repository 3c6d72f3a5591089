/*
 * Checks how the device is put into experiment groups and how those groups are logged: server
 * groups become "id_group" entries, client groups are stored once each, and the group for
 * experiment 368 follows the bucket of the device id. Each test starts from an initialized core
 * with experiments enabled and with the stored client groups and the disable flag removed, because
 * these live in shared preferences between tests.
 */
package flipboard.abtest

import flipboard.abtest.testcase.BottomNavTest
import flipboard.app.CoreInitializer
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** How the device is put in experiment groups and how the groups are logged. */
@RunWith(RobolectricTestRunner::class)
class ExperimentBucketingTest {
    private val manager get() = FlipboardManager.getInstance()

    @Before
    fun start() {
        CoreInitializer.initialize(RuntimeEnvironment.getApplication())
        clearGroups()
    }

    private fun clearGroups() {
        // commit() writes at once, so the reads right after this see the cleared values.
        manager.sharedPrefs.edit().remove("experiments_from_client").remove("disable_experiments").commit()
        manager.experimentsEnabled = true
    }

    private fun running() = ExperimentManager.runningExperiments.split(",")

    /**
     * Tries "device-1" up to "device-5000" and returns the first id whose bucket for 368 lies in
     * the range; if none does, first throws.
     */
    private fun udidInBucket(range: IntRange) = (1..5000).map { "device-$it" }.first { ExperimentBucketing.bucketOf(368, it) in range }

    @Test
    fun serverGroupsAreLoggedAsIdAndGroup_clientTestsOnlyWhenHandled() {
        ExperimentManager.setServerExperiments(mapOf(
                "244" to mapOf("group" to "1"),
                "383" to mapOf("group" to "2", "client_test" to false),
                "9" to mapOf("group" to ""),
                "246" to mapOf("group" to "3", "client_test" to true),
                "500" to mapOf("group" to "1", "client_test" to true)))
        val running = running()
        assertTrue(running.containsAll(listOf("244_1", "383_2", "246_3")))
        // "9" has an empty group and "500" is a client test, so neither is logged; "246" is also a
        // client test but is expected in the log.
        assertFalse(running.any { it.startsWith("9_") || it.startsWith("500_") })
        assertTrue(ExperimentOverrides.useBottomNavUi)
        // the stored copy is what the next start reads back
        assertTrue(manager.sharedPrefs.getString("experiments_from_server", "")!!.contains("244"))
    }

    @Test
    fun clientGroupsAreKeptOnceEach_withoutSubstringMatches() {
        ExperimentManager.addRunningExperiment("368", "1")
        ExperimentManager.addRunningExperiment("8", "1")
        // The repeated pair is dropped, and "8_1" is still added even though "368_1" contains it
        // as text.
        ExperimentManager.addRunningExperiment("368", "1")
        assertEquals("368_1,8_1", manager.sharedPrefs.getString("experiments_from_client", null))
    }

    @Test
    fun bottomNavGroupFollowsTheDeviceBucket() {
        manager.udid = udidInBucket(1..3)
        assertTrue(BottomNavTest.isBottomNavUiEnabled())
        assertTrue(running().contains("368_1"))

        // The group chosen in the previous case stays stored, so it is cleared before the next
        // bucket is tried.
        clearGroups()
        manager.udid = udidInBucket(95..97)
        assertFalse(BottomNavTest.isBottomNavUiEnabled())
        assertTrue(running().contains("368_2"))

        clearGroups()
        manager.udid = udidInBucket(10..90)
        assertFalse(BottomNavTest.isBottomNavUiEnabled())
        assertFalse(running().any { it.startsWith("368_") })

        manager.udid = udidInBucket(1..3)
        // The disable flag wins over a bucket that would otherwise give group 1.
        manager.sharedPrefs.edit().putBoolean("disable_experiments", true).commit()
        assertFalse(BottomNavTest.isBottomNavUiEnabled())
        assertFalse(running().any { it.startsWith("368_") })
    }
}
