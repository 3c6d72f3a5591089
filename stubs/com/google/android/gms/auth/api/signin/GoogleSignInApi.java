// Stand-in for the Google sign-in API: with no Play services every sign-in comes back canceled, with no account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    /** Action of the sign-in intent; no activity on this device answers it. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private int revokeCount;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    /** Reads a sign-in result: no account is ever signed in here, so it is always a canceled one. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return new GoogleSignInResult(null, new Status(CommonStatusCodes.CANCELED, "Sign-in canceled"));
    }

    /** Counts the request; with nothing signed in there is no access to revoke. */
    public synchronized void revokeAccess(GoogleApiClient client) {
        revokeCount++;
    }

    public synchronized int getRevokeCount() {
        return revokeCount;
    }
}
