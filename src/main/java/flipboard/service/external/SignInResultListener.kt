package flipboard.service.external

import flipboard.util.AccountHelper

/** Told how a sign-in with an outside service ended. */
interface SignInResultListener {
    /**
     * @param service       the service's id ("googleplus", "facebook", "twitter", "samsung")
     * @param token         the access token (or auth code) the service gave
     * @param tokenType     what the token is ("authCode"), null for an access token
     * @param apiServerUrl  the service's API server, when it names one
     */
    fun onSignInSucceeded(service: String, token: String, tokenType: String?, apiServerUrl: String?)

    /** @param message a text to show, or null; @param errorType the reason, for usage */
    fun onSignInFailed(service: String, message: String?, errorType: String?)

    fun onSignInCanceled(method: AccountHelper.SignInMethod)
}
