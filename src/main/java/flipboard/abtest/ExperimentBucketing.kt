package flipboard.abtest

import java.security.MessageDigest

/**
 * Puts a device in one of 100 buckets (1 to 100) per experiment, from its udid. The bucket is
 * stable for a device and independent between experiments.
 */
object ExperimentBucketing {

    @JvmStatic
    fun bucketOf(experimentId: Int, udid: String): Int {
        val digest = MessageDigest.getInstance("MD5").digest("$experimentId:$udid".toByteArray(Charsets.UTF_8))
        var value = 0L
        for (i in 0 until 4) {
            value = (value shl 8) or (digest[i].toLong() and 0xff)
        }
        return (value % 100).toInt() + 1
    }

    /** True when the device's bucket for the experiment lies in lowerBound..upperBound; false without a udid. */
    @JvmStatic
    fun isInRange(experimentId: Int, udid: String?, lowerBound: Int, upperBound: Int): Boolean {
        if (udid.isNullOrEmpty()) return false
        return bucketOf(experimentId, udid) in lowerBound..upperBound
    }
}
