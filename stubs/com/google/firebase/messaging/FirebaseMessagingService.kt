// Stand-in for Firebase Cloud Messaging's base service: a service that is handed messages and new tokens; it receives nothing by itself.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    /** A message for the app arrived. */
    open fun onMessageReceived(message: RemoteMessage) {}

    /** The app's messaging token changed. */
    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
