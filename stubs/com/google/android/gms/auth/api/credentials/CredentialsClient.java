// Stand-in for the saved-credentials client: with no Play services every call fails as not connected, and the hint picker cannot be sent.
package com.google.android.gms.auth.api.credentials;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CredentialsClient {
    /** Action of the hint picker intent; no activity on this device answers it. */
    public static final String ACTION_HINT_PICKER = "com.google.android.gms.auth.api.credentials.HINT_PICKER";

    private final Context context;
    private final List<Object> requests = new ArrayList<>();

    CredentialsClient(Context context) {
        this.context = context;
    }

    private synchronized <T> Task<T> notConnected(Object request) {
        requests.add(request);
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED, "Play services are not available")));
    }

    public Task<Void> save(Credential credential) {
        return notConnected(credential);
    }

    public Task<Void> delete(Credential credential) {
        return notConnected(credential);
    }

    public Task<CredentialRequestResponse> request(CredentialRequest request) {
        return notConnected(request);
    }

    /**
     * A PendingIntent that is already canceled: sending it fails with SendIntentException, as a
     * picker that cannot be shown does.
     */
    public synchronized PendingIntent getHintPickerIntent(HintRequest request) {
        requests.add(request);
        Intent intent = new Intent(ACTION_HINT_PICKER).setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        pendingIntent.cancel();
        return pendingIntent;
    }

    /** Everything handed to this client so far (credentials and requests), oldest first. */
    public synchronized List<Object> getRequests() {
        return Collections.unmodifiableList(new ArrayList<>(requests));
    }
}
