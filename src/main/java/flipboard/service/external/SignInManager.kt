/*
 * Starts sign-in for a chosen method after it logs the tap and checks the network, then hands off
 * to the provider handler assigned to the matching field. The handler fields start null and are
 * set from outside. For SignInMethod.flipboard, or a method whose handler is null, nothing is
 * started here.
 */
package flipboard.service.external

import flipboard.activities.FlipboardActivity
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountHelper
import flipboard.util.FirstLaunchHelper

class SignInManager(
        @JvmField val flipboardActivity: FlipboardActivity,
        @JvmField val canSignIn: Boolean,
        @JvmField val resultListener: SignInResultListener) {
    @JvmField var googleApiHelper: GoogleApiHelper? = null
    @JvmField var facebookHandler: FacebookSignInHandler? = null
    @JvmField var twitterHandler: TwitterSignInHandler? = null
    @JvmField var samsungHandler: SamsungSignInHandler? = null

    /**
     * @return whether the sign in was started
     */
    fun signIn(signInMethod: AccountHelper.SignInMethod, fromOnboarding: Boolean, isSignUp: Boolean, source: String?): Boolean {
        FirstLaunchHelper.trackSignInTap(fromOnboarding, source, signInMethod)
        // A true result here means no network: the error is tracked and the sign-in is not
        // started.
        if (FirstLaunchHelper.checkNetworkAndWarn(flipboardActivity)) {
            AccountHelper.trackSignInError(UsageEvent.EventDataType.no_network.name, signInMethod, isSignUp)
            return false
        }

        when (signInMethod) {
            AccountHelper.SignInMethod.google -> googleApiHelper
            AccountHelper.SignInMethod.facebook -> facebookHandler
            AccountHelper.SignInMethod.twitter -> twitterHandler
            AccountHelper.SignInMethod.samsung -> samsungHandler
            AccountHelper.SignInMethod.flipboard -> null
        }?.startSignIn(flipboardActivity)

        // Returns true even when no handler was started, as with SignInMethod.flipboard or an
        // unset handler field.
        return true
    }
}
