// Stand-in for the Facebook LoginManager: no Facebook app or server here, so every login comes back as canceled by the user.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class LoginManager {
    /** The request code under which login results reach a CallbackManager. */
    public static final int LOGIN_REQUEST_CODE = 64206;

    private static final LoginManager INSTANCE = new LoginManager();

    private CallbackManager callbackManager;
    private List<String> lastPermissions = Collections.emptyList();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Registers the callback with the manager, replacing an earlier login callback there. */
    public synchronized void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new IllegalArgumentException("Unexpected CallbackManager, please use the provided Factory.");
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                // No login activity can grant a token here, so every result is a cancel.
                callback.onCancel();
                return true;
            }
        });
    }

    /**
     * Records the permissions and answers as a login the user cancels: the cancel result goes
     * through the registered callback manager, as a login activity's result would.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        CallbackManager manager;
        synchronized (this) {
            lastPermissions = Collections.unmodifiableList(new ArrayList<>(permissions));
            manager = callbackManager;
        }
        if (manager != null) {
            manager.onActivityResult(LOGIN_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        }
    }

    public synchronized List<String> getLastPermissions() {
        return lastPermissions;
    }
}
