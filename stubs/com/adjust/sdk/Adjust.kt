// Stand-in for the Adjust SDK: records tracked events and the app's resume/pause state in memory, sends nothing.
package com.adjust.sdk

object Adjust {
    private val events = mutableListOf<AdjustEvent>()

    /** True between onResume and onPause; starts in the background. */
    @Volatile
    var isInForeground: Boolean = false
        private set

    @JvmStatic
    fun trackEvent(event: AdjustEvent) {
        synchronized(events) { events.add(event) }
    }

    @JvmStatic
    fun onResume() {
        isInForeground = true
    }

    @JvmStatic
    fun onPause() {
        isInForeground = false
    }

    /** The events tracked so far, oldest first. */
    @JvmStatic
    fun trackedEvents(): List<AdjustEvent> = synchronized(events) { events.toList() }
}
