// Stand-in for the Twitter kit auth client: no Twitter app or server here, so every authorization comes back as canceled by the user.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    private final TwitterAuthConfig authConfig;
    private int authorizeCount;
    private Integer lastResultCode;

    /** Needs Twitter.initialize to have run. */
    public TwitterAuthClient() {
        this.authConfig = Twitter.getInstance().getTwitterAuthConfig();
    }

    public int getRequestCode() {
        return authConfig != null ? authConfig.getRequestCode() : TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE;
    }

    public int getAuthorizeCount() {
        return authorizeCount;
    }

    /** Answers as an authorization the user cancels: the callback fails at once. */
    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity must not be null.");
        }
        if (callback == null) {
            throw new IllegalArgumentException("Callback must not be null.");
        }
        authorizeCount++;
        callback.failure(new TwitterException("Authorization canceled by the user."));
    }

    /**
     * Records the result code. No authorization is ever left pending here, so a result has no
     * callback to reach.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == getRequestCode()) {
            lastResultCode = resultCode;
        }
    }

    /** The result code last handed to onActivityResult for this client's request code, or null. */
    public Integer getLastResultCode() {
        return lastResultCode;
    }
}
