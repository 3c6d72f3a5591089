/*
 * Parcelable set of ad metric values, each a nullable string, for user actions such as like, share
 * and follow and for video events such as pause, rewind and loops. Only ad_unsafe_position can be
 * reassigned after construction.
 */
package flipboard.model

import android.annotation.SuppressLint
import android.os.Parcelable
import flipboard.collect.ModelObject
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
class AdMetricValues(
        val comment: String?,
        val flip: String?,
        val like: String?,
        val share: String?,
        val unfollow: String?,
        val follow: String?,
        val display: String?,
        val viewed: String?,
        val tap_to_expand: String?,
        // one value per 'playback_percent_*' stage (0, 25, 50, 75, 100), read through getImpressionForPosition
        private val playback_percent_0: String?,
        private val playback_percent_25: String?,
        private val playback_percent_50: String?,
        private val playback_percent_75: String?,
        private val playback_percent_100: String?,
        val playback_duration: String?,
        val loops: String?,
        val collapse: String?,
        val pause: String?,
        val resume: String?,
        val rewind: String?,
        var ad_unsafe_position: String?
) : ModelObject(), Parcelable{

    // accepts either the stage index (0-4) or the percentage itself
    fun getImpressionForPosition(position: Int): String? {
        // A stage index and its percentage share a branch, so 2 and 50 both return
        // playback_percent_50, and 0 covers both. Any other value, such as 5, throws.
        return when (position) {
            0 -> playback_percent_0
            1, 25 -> playback_percent_25
            2, 50 -> playback_percent_50
            3, 75 -> playback_percent_75
            4, 100 -> playback_percent_100
            else -> throw RuntimeException("Unsupported playback_percent")
        }
    }
}
