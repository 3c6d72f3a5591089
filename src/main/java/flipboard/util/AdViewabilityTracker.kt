package flipboard.util

import android.os.SystemClock

/**
 * Follows whether an ad view is on the current page: each time it becomes visible the listener
 * tracks an impression, and when it leaves, the time it was seen.
 */
class AdViewabilityTracker(private val listener: ImpressionListener) {

    interface ImpressionListener {
        /** The ad came into view. */
        fun trackImpression()

        /** The ad left the view after being seen for viewTimeMs milliseconds. */
        fun trackViewTime(viewTimeMs: Long)
    }

    private var visibleSince = 0L

    var visible: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            if (value) {
                visibleSince = SystemClock.elapsedRealtime()
                listener.trackImpression()
            } else {
                listener.trackViewTime(SystemClock.elapsedRealtime() - visibleSince)
            }
        }
}
