package flipboard.util

import android.content.Context
import android.text.format.DateUtils

/** Dates of items as they are shown beside them. */
object DateFormatter {
    /**
     * The time since the moment (in milliseconds): "just now", "5m", "3h", "yesterday", "4d", or
     * the date for older ones, with the time of day when [showTime].
     */
    @JvmStatic
    @JvmOverloads
    fun format(context: Context, timeMillis: Long, showTime: Boolean = false): CharSequence {
        val seconds = timeMillis / DateUtils.SECOND_IN_MILLIS
        if (showTime && System.currentTimeMillis() - timeMillis > DateUtils.DAY_IN_MILLIS * 7) {
            return formatDate(seconds, context, true)
        }
        return relativeTime(seconds, context)
    }
}
