package flipboard.activities

import flipboard.service.FlipboardManager
import flipboard.util.AccountHelper

/**
 * Picks how the login screen opens: on the sign-in form when the user signed in on this device
 * before (with the way used then), on the create-account form otherwise.
 */
class LoginSourceSelector {
    /** The sign-in method used last on this device, or null. */
    fun lastSignInMethod(): AccountHelper.SignInMethod? {
        val name = FlipboardManager.instance.sharedPrefs.getString(AccountLoginActivity.PREF_LAST_SIGN_IN_METHOD, null) ?: return null
        return AccountHelper.SignInMethod.values().firstOrNull { it.name == name }
    }

    fun opensOnSignIn(): Boolean = lastSignInMethod() != null
}
