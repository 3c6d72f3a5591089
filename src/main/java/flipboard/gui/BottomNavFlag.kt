/*
 * Decides once, on first access, whether bottom navigation is on: either the stored pref is true
 * or the A/B test enables it.
 */
package flipboard.gui

import flipboard.abtest.testcase.BottomNavTest
import flipboard.service.globalSharedPrefs

object BottomNavFlag {

    private val bottomNavEnabled: Boolean

    init {
        bottomNavEnabled = globalSharedPrefs.getBoolean("was_ever_external_beta", false) || BottomNavTest.isBottomNavUiEnabled()
    }

    val isBottomNavEnabled: Boolean
        get() = bottomNavEnabled

}
