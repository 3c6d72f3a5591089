// Stand-in for the Firebase core SDK: keeps the application context it is initialized with, no network.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {

    companion object {
        @Volatile
        private var instance: FirebaseApp? = null

        /** Returns the app, creating it on the first call; later calls keep the first context. */
        @JvmStatic
        @Synchronized
        fun initializeApp(context: Context): FirebaseApp? {
            return instance ?: FirebaseApp(context.applicationContext ?: context).also { instance = it }
        }

        @JvmStatic
        fun getInstance(): FirebaseApp =
                instance ?: throw IllegalStateException("FirebaseApp is not initialized; call initializeApp first")
    }
}
