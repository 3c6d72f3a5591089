/*
 * Starts a Facebook login with read permissions taken from config, and turns the SDK's callback
 * into SignInResultListener calls under the provider name "facebook". The host activity must
 * forward its results to onActivityResult, which hands them to the CallbackManager the callback is
 * registered on.
 */
package flipboard.service.external

import android.app.Activity
import android.content.Intent
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import flipboard.service.ConfigManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountHelper

/**
 * Handles Facebook sign in.
 */
class FacebookSignInHandler(private val resultListener: SignInResultListener) : SignInHandler {
    private val callbackManager: CallbackManager = CallbackManager.Factory.create()

    override fun startSignIn(activity: Activity) {
        // Each startSignIn registers the callback again on the same CallbackManager.
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult?) {
                val accessToken = loginResult?.accessToken?.token
                if (accessToken != null) {
                    resultListener.onSignInSucceeded("facebook", accessToken, null, null)
                } else {
                    // A success with no access token is reported as a failure with the empty_token
                    // reason.
                    resultListener.onSignInFailed("facebook", null, UsageEvent.EventDataType.empty_token.name)
                }
            }

            override fun onCancel() {
                resultListener.onSignInCanceled(AccountHelper.SignInMethod.facebook)
            }

            override fun onError(e: FacebookException) {
                resultListener.onSignInFailed("facebook", null, e.message)
            }
        })
        // The split does not trim: "a,b" gives ["a", "b"], while "a, b" gives ["a", " b"].
        val permissions = ConfigManager.getConfig().FacebookSingleSignOnReadPermissions.split(',')
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns whether the CallbackManager handled this request code.
        return callbackManager.onActivityResult(requestCode, resultCode, data)
    }
}
