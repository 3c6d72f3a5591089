/*
 * Callback that receives the ad view once it becomes visible.
 */
package flipboard.ads

import android.view.View

interface AdViewListener {
    fun onViewVisible(adView: View)
}
