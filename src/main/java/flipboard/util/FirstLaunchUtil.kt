package flipboard.util

/** Steps of the first launch. */
object FirstLaunchUtil {
    /** Onboarding state of a user who just finished picking topics (see OnboardingPrefs). */
    const val STATE_NEW_USER = 2

    /** Marks the user as new before the picked topics are followed. */
    @JvmStatic
    fun prepare() {
        OnboardingPrefs.putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", STATE_NEW_USER)
    }
}
