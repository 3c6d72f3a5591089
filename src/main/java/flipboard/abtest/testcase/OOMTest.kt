package flipboard.abtest.testcase

import flipboard.abtest.ExperimentBucketing
import flipboard.abtest.ExperimentManager
import flipboard.service.FlipboardManager

/** Test of unloading the bitmaps of pages flipped away from, against memory errors. */
object OOMTest {
    private const val EXPERIMENT_ID = 370

    /**
     * The device's group, logged as a running experiment; null for devices outside the test, with
     * experiments disabled, or restricted.
     */
    @JvmStatic
    fun currentGroup(): TestGroup? {
        val manager = FlipboardManager.getInstance()
        if (manager.hasDisabledExperiments() || manager.isRestricted) {
            return null
        }
        val udid = manager.udid
        val group = TestGroup.values().firstOrNull { ExperimentBucketing.isInRange(EXPERIMENT_ID, udid, it.lowerBound, it.upperBound) }
                ?: return null
        ExperimentManager.addRunningExperiment(EXPERIMENT_ID.toString(), group.groupId.toString())
        return group
    }

    enum class TestGroup(val lowerBound: Int, val upperBound: Int, val groupId: Int, val unloadFlippingBitmaps: Boolean) {
        UNLOAD_BITMAPS(1, 5, 1, true),
        CONTROL(6, 10, 2, false)
    }
}
