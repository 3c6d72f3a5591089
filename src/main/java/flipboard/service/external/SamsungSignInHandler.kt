/*
 * Runs a two-step sign-in against the com.osp.app.signin app. The first step opens its AccountView
 * activity in the disclaimer-agreement account mode. If the user agreed, the second step sends an
 * access-token request to the same package. Both steps use startActivityForResult with their own
 * request codes; onActivityResult starts the second step after the first and reports the outcome
 * under "samsung". Both intents carry the companion object's client id and secret.
 */
package flipboard.service.external

import android.app.Activity
import android.content.Intent
import flipboard.core.R
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountHelper

class SamsungSignInHandler(private val resultListener: SignInResultListener) : SignInHandler {
    /**
     * Codes 133 and 134 let onActivityResult tell the two steps apart.
     */
    private val signInRequestCode = 133
    private val accessTokenRequestCode = 134

    override fun startSignIn(activity: Activity) {
        val i = Intent()
        i.setClassName("com.osp.app.signin", "com.osp.app.signin.AccountView")
        i.putExtra("client_id", SamsungCompanion.CLIENT_ID)
        i.putExtra("client_secret", SamsungCompanion.CLIENT_SECRET)
        i.putExtra("account_mode", "AGREE_TO_DISCLAIMER")
        i.putExtra("OSP_VER", "OSP_02")
        activity.startActivityForResult(i, signInRequestCode)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        when (requestCode) {
            signInRequestCode -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // A missing intent or missing extra counts as not agreed and gives the
                        // need_agree_to_disclaimer failure.
                        if (data?.getBooleanExtra("is_agree_to_disclaimer", false) == true) {
                            val intent = Intent("com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN")
                            intent.setPackage("com.osp.app.signin")
                            intent.putExtra("client_id", SamsungCompanion.CLIENT_ID)
                            intent.putExtra("client_secret", SamsungCompanion.CLIENT_SECRET)
                            // Asks for these extra fields with the token; only api_server_url is
                            // read back below.
                            intent.putExtra("additional", arrayOf("api_server_url", "auth_server_url", "login_id", "login_id_type"))
                            activity.startActivityForResult(intent, accessTokenRequestCode)
                        } else {
                            resultListener.onSignInFailed("samsung", activity.getString(R.string.samsung_sso_error_need_authorize_flipboard), "need_agree_to_disclaimer")
                        }
                    }
                    Activity.RESULT_CANCELED -> {
                        resultListener.onSignInCanceled(AccountHelper.SignInMethod.samsung)
                    }
                    else -> {
                        // Any first-step result code other than OK or CANCELED is reported as not
                        // being logged in.
                        resultListener.onSignInFailed("samsung", activity.getString(R.string.samsung_sso_error_not_logged_in_samsung), "not_logged_in_to_samsung_account")
                    }
                }

                // Every first-step result returns true, including the one that starts the second
                // step.
                return true
            }
            accessTokenRequestCode -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        val accessToken = data?.getStringExtra("access_token")
                        if (accessToken != null) {
                            var apiServerUrl = data?.getStringExtra("api_server_url")
                            if (apiServerUrl != null && !apiServerUrl.startsWith("http")) {
                                apiServerUrl = "https://" + apiServerUrl
                            }
                            // The fourth argument carries the API server URL; the other handlers
                            // shown pass null there.
                            resultListener.onSignInSucceeded("samsung", accessToken, null, apiServerUrl)
                        } else {
                            resultListener.onSignInFailed("samsung", null, UsageEvent.EventDataType.empty_token.name)
                        }
                    }
                    // Any other second-step result code ends with no listener call but still
                    // returns true.
                    Activity.RESULT_CANCELED -> {
                        resultListener.onSignInCanceled(AccountHelper.SignInMethod.samsung)
                    }
                }

                return true
            }
        }

        return false
    }

    companion object SamsungCompanion {

        const val CLIENT_ID = "YOUR_SAMSUNG_CLIENT_ID"
        const val CLIENT_SECRET = "YOUR_SAMSUNG_CLIENT_SECRET"
    }
}
