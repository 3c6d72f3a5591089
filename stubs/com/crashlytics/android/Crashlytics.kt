// Stand-in for the Crashlytics SDK: keeps the last log lines and keys in memory, reports nothing.
package com.crashlytics.android

import java.util.ArrayDeque

object Crashlytics {
    private const val MAX_LOG_LINES = 64

    private val logLines = ArrayDeque<String>()
    private val keys = LinkedHashMap<String, String?>()

    @JvmStatic
    fun log(msg: String?) {
        synchronized(logLines) {
            if (logLines.size == MAX_LOG_LINES) {
                logLines.removeFirst()
            }
            logLines.addLast(msg.toString())
        }
    }

    @JvmStatic
    fun setString(key: String, value: String?) {
        synchronized(keys) { keys[key] = value }
    }

    /** The kept log lines, oldest first. */
    @JvmStatic
    fun loggedLines(): List<String> = synchronized(logLines) { logLines.toList() }

    @JvmStatic
    fun getString(key: String): String? = synchronized(keys) { keys[key] }
}
