/*
 * Signs in with Twitter through TwitterAuthClient, after the Twitter SDK has been initialized from
 * the app context, which happens only once. A successful authorization becomes one access-token
 * string built from a resource format, and the result goes to SignInResultListener under
 * "twitter". The host activity must forward its results to onActivityResult so the auth client can
 * finish the flow.
 */
package flipboard.service.external

import android.app.Activity
import android.content.Intent
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterConfig
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient
import flipboard.core.R
import flipboard.service.FlipboardManager

/**
 * Handles Twitter sign in.
 */
class TwitterSignInHandler(private val resultListener: SignInResultListener) : SignInHandler {
    /**
     * This block comes before twitterAuthClient, and Kotlin runs initializers in declaration
     * order, so the SDK is initialized before the client is constructed.
     */
    init {
        initTwitter()
    }

    private val twitterAuthClient = TwitterAuthClient()

    companion object TwitterCompanion {
        private var isInitialized = false

        // Synchronized on the companion so that concurrent constructions initialize only once; the
        // flag is never reset.
        @Synchronized fun initTwitter() {
            if (!isInitialized) {
                val config = TwitterConfig.Builder(FlipboardManager.instance.appContext)
                        .twitterAuthConfig(TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET"))
                        .build()
                Twitter.initialize(config)
                isInitialized = true
            }
        }
    }

    override fun startSignIn(activity: Activity) {
        twitterAuthClient.authorize(activity, object : Callback<TwitterSession>() {
            override fun success(result: Result<TwitterSession>) {
                val twitterSession = result.data
                val token = twitterSession.authToken
                // The arguments fill the format in order: token, secret, user id, user name.
                val accessToken = String.format(activity.getString(R.string.sso_access_token_format_twitter), token.token, token.secret, twitterSession.userId, twitterSession.userName)
                resultListener.onSignInSucceeded("twitter", accessToken, null, null)
            }

            override fun failure(twitterException: TwitterException) {
                resultListener.onSignInFailed("twitter", null, twitterException.message)
            }
        })
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Only the auth client's own request code is handled; other codes return false so the
        // caller can try other handlers.
        if (twitterAuthClient.requestCode == requestCode) {
            twitterAuthClient.onActivityResult(requestCode, resultCode, data)
            return true
        }
        return false
    }
}
