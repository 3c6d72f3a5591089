/*
 * Turns bottom-navigation UI on or off by bucketing the device udid into experiment 368 and
 * recording the matched group as a running experiment. It returns false when experiments are
 * disabled, when the device is restricted, or when no range matches.
 */
package flipboard.abtest.testcase

import flipboard.abtest.ExperimentBucketing
import flipboard.abtest.ExperimentManager
import flipboard.service.FlipboardManager

object BottomNavTest {

    @JvmStatic
    fun isBottomNavUiEnabled(): Boolean {
        if (FlipboardManager.getInstance().hasDisabledExperiments() || FlipboardManager.getInstance().isRestricted) {
            return false
        }

        val udid = FlipboardManager.getInstance().udid
        for (group in TestGroup.values()) {
            if (ExperimentBucketing.isInRange(368, udid, group.lowerBound, group.upperBound)) {
                ExperimentManager.addRunningExperiment("368" , group.groupId.toString())
                return group.useBottomNavUi
            }
        }

        return false
    }

    /**
     * Only the first group turns the UI on; the two control groups are still logged, as ids 2 and
     * 3.
     */
    private enum class TestGroup(val lowerBound: Int, val upperBound: Int, val groupId: Int, val useBottomNavUi: Boolean) {
        USE_BOTTOM_NAV_UI(1, 3, 1, true),
        CONTROL_1(95, 97, 2, false),
        CONTROL_2(98, 100, 3, false)
    }
}
