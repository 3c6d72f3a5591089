package flipboard.util

import java.util.TimeZone

/** Times as the server wants them. */
object TimeUtil {
    /** The wall-clock time of this device's zone, in seconds since the epoch. */
    @JvmStatic
    fun getLocalTimeInSeconds(): Long {
        val now = System.currentTimeMillis()
        return (now + TimeZone.getDefault().getOffset(now)) / 1000
    }
}
