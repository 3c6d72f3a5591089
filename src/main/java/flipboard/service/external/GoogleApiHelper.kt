/*
 * Signs in with Google through a lazily built GoogleApiClient. Its sign-in options ask for email,
 * a server auth code and, depending on AuthScope, one extra scope. As a CredentialHelper subclass
 * it shares the request-code state of the Credentials API flows, so onActivityResult lets
 * handleActivityResult handle credential results before it checks its own request code. A
 * successful sign-in reports the server auth code as "googleplus" with the type "authCode".
 */
package flipboard.service.external

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v4.app.FragmentActivity
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Scope
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountHelper

/**
 * Signs the user in with Google through a Google API client.
 *
 * @param activity the calling activity
 * @param authScope the desired level of access to the user's Google accounts.
 */
class GoogleApiHelper(
        activity: FragmentActivity,
        authScope: AuthScope,
        private val requestCode: Int,
        private val resultListener: SignInResultListener) : CredentialHelper(activity), SignInHandler {

    /**
     * Built on first use from the constructor's authScope and activity, so the client is created
     * only when sign-in or revocation first touches it.
     */
    private val apiClient: GoogleApiClient by lazy { createApiClient(authScope, activity) }

    enum class AuthScope {
        SignInOnly,
        GooglePlus,
        YouTube
    }

    /**
     * True only when GoogleApiAvailability reports ConnectionResult.SUCCESS.
     */
    companion object PlayServicesCheck {
        fun isPlayServicesAvailable(context: Context) = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }

    private fun revokeAccessIfConnected() {
        // Revocation needs a connected client; when the client is not connected, nothing is
        // revoked.
        if (apiClient.isConnected) {
            Auth.GoogleSignInApi.revokeAccess(apiClient)
        }
    }

    override fun startSignIn(activity: Activity) {
        // Runs before the sign-in intent is launched, and again after a RESULT_OK result below.
        revokeAccessIfConnected()
        activity.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(apiClient), requestCode)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // A result whose code matches a pending credential request is consumed here and never
        // reaches the sign-in branch below.
        if (handleActivityResult(requestCode, resultCode, data)) {
            return true
        }

        if (requestCode == this.requestCode) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
                    // The auth code is read only from a successful result. A null result, a failed
                    // result or a missing code all lead to the empty_token failure.
                    val authCode = result?.let { if (it.isSuccess) it.signInAccount else null }?.serverAuthCode
                    if (authCode != null) {
                        resultListener.onSignInSucceeded("googleplus", authCode, "authCode", null)
                    } else {
                        resultListener.onSignInFailed("googleplus", null, UsageEvent.EventDataType.empty_token.name)
                    }
                    revokeAccessIfConnected()
                    return true
                }
                Activity.RESULT_CANCELED -> {
                    resultListener.onSignInCanceled(AccountHelper.SignInMethod.google)
                    return true
                }
            }
            // Result codes other than OK and CANCELED for this request code are reported as
            // handled, with no listener call.
            return true
        }

        return false
    }
}

/** The server client id the Google sign-in asks an auth code for. */
private const val GOOGLE_SERVER_CLIENT_ID = "YOUR_GOOGLE_SERVER_CLIENT_ID"

/** A Google API client for sign-in, asking for the access the scope names. */
private fun createApiClient(authScope: GoogleApiHelper.AuthScope, activity: FragmentActivity): GoogleApiClient {
    // The base is DEFAULT_SIGN_IN plus email and a server auth code for GOOGLE_SERVER_CLIENT_ID;
    // the scope below adds at most one more.
    val builder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestServerAuthCode(GOOGLE_SERVER_CLIENT_ID)
    when (authScope) {
        // For example, AuthScope.YouTube adds only the youtube scope, and SignInOnly adds none.
        GoogleApiHelper.AuthScope.GooglePlus -> builder.requestScopes(Scope("https://www.googleapis.com/auth/plus.login"))
        GoogleApiHelper.AuthScope.YouTube -> builder.requestScopes(Scope("https://www.googleapis.com/auth/youtube"))
        GoogleApiHelper.AuthScope.SignInOnly -> {
        }
    }
    // Only the sign-in API is added, configured with the options built above.
    return GoogleApiClient.Builder(activity)
            .addApi(Auth.GOOGLE_SIGN_IN_API, builder.build())
            .build()
}
