// Stand-in for the Play services analytics campaign receiver: records the install referrer it is handed, sends nothing.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    private static volatile String lastReferrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && "com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            String referrer = intent.getStringExtra("referrer");
            if (referrer != null) {
                lastReferrer = referrer;
            }
        }
    }

    /** The last referrer received, or null. */
    public static String getLastReferrer() {
        return lastReferrer;
    }
}
