/*
 * Stores the onboarding state as an int in the global shared preferences, defaulting to 1 when
 * absent or cleared and resetting a negative stored value to 1.
 */
package flipboard.util

import flipboard.service.FlipboardManager
import flipboard.service.globalSharedPrefs

object OnboardingPrefs {


    @JvmStatic
    fun putInt(key: String, value: Int) {
        // Reads FlipboardManager.instance and drops it, so that accessor runs before
        // globalSharedPrefs is used; the other two methods do the same.
        FlipboardManager.instance
        globalSharedPrefs.edit().putInt(key, value).apply()
    }

    @JvmStatic
    fun getOnboardingState(): Int {
        FlipboardManager.instance
        val onboardingState = globalSharedPrefs.getInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 1)
        if (onboardingState < 0) {
            putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 1)
            return 1
        }
        return onboardingState
    }

    @JvmStatic
    fun clearOnboardingState() {
        FlipboardManager.instance
        globalSharedPrefs.edit().remove("flipboard.app.PREF_KEY_ONBOARDING_STATE").apply()
    }
}
