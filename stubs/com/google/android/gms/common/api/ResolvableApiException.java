// Stand-in for the Play services ResolvableApiException: a failure the user may resolve through a PendingIntent.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ResolvableApiException extends ApiException {
    private final PendingIntent resolution;

    public ResolvableApiException(Status status, PendingIntent resolution) {
        super(status);
        this.resolution = resolution;
    }

    public PendingIntent getResolution() {
        return resolution;
    }

    /** Starts the resolution for a result; without one, nothing can be sent. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution == null) {
            throw new IntentSender.SendIntentException("No resolution for status " + getStatusCode());
        }
        activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }
}
