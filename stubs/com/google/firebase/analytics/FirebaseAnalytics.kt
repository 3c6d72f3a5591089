// Stand-in for the Firebase Analytics SDK: records the events it is handed in memory, sends nothing.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import java.util.ArrayDeque

class FirebaseAnalytics private constructor(val context: Context) {

    /** One logged event: its name and a copy of its parameters (null when none were given). */
    class LoggedEvent(val name: String, val params: Bundle?)

    private val events = ArrayDeque<LoggedEvent>()

    /** Keeps the event; only the latest MAX_KEPT_EVENTS are kept. */
    fun logEvent(name: String, params: Bundle?) {
        synchronized(events) {
            if (events.size == MAX_KEPT_EVENTS) {
                events.removeFirst()
            }
            events.addLast(LoggedEvent(name, params?.let { Bundle(it) }))
        }
    }

    /** The kept events, oldest first. */
    val loggedEvents: List<LoggedEvent>
        get() = synchronized(events) { events.toList() }

    object Param {
        const val CONTENT_TYPE = "content_type"
        const val SIGN_UP_METHOD = "sign_up_method"
    }

    companion object {
        const val MAX_KEPT_EVENTS = 1000

        @Volatile
        private var instance: FirebaseAnalytics? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): FirebaseAnalytics {
            return instance ?: FirebaseAnalytics(context.applicationContext ?: context).also { instance = it }
        }
    }
}
