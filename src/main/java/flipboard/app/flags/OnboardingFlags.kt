package flipboard.app.flags

import flipboard.service.FlipboardManager

/** Whether the user has been through onboarding. */
object OnboardingFlags {
    @JvmStatic
    fun set(done: Boolean) {
        FlipboardManager.instance.needsOnboarding = !done
    }

    @JvmStatic
    fun isSet(): Boolean = !FlipboardManager.instance.needsOnboarding
}
