// Stand-in for the Adjust install-referrer receiver: records the referrer it is handed, sends nothing.
package com.adjust.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AdjustReferrerReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val referrer = intent?.getStringExtra("referrer") ?: return
        lastReferrer = referrer
    }

    companion object {
        /** The last referrer received, or null. */
        @Volatile
        @JvmStatic
        var lastReferrer: String? = null
            private set
    }
}
