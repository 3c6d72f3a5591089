package flipboard.onboarding

import flipboard.event.EventBus
import flipboard.service.User
import flipboard.service.UserHolder

/**
 * Onboarding helpers.
 */
object OnboardingUtil {
    /** Tells when the signed-in user changes (sign-in, sign-out, a new account). */
    @JvmStatic
    val userChangedBus: EventBus<UserHolder>
        get() = User.eventBus
}
