/*
 * Builds the FlipView for the detail screen from the section's items and holds the viewing-time
 * state. DetailViewActivity updates that state across its resume, pause and destroy callbacks.
 */
package flipboard.detail

import android.os.SystemClock
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipView
import flipboard.item.DetailItem
import flipboard.service.FlipboardManager

class DetailPresenter(
        activity: FlipboardActivity,
        val sectionId: String,
        val items: List<DetailItem>,
        initialIndex: Int
) {

    val pager: FlipView

    /**
     * Start of the current visible stretch in elapsedRealtime milliseconds; 0 means the screen is
     * not currently counted as running.
     */
    var resumeTime: Long = 0
    /**
     * Total milliseconds from completed resume-to-pause stretches.
     */
    var accumulatedTime: Long = 0

    init {
        val flipboard = FlipboardManager.instance
        // Tablets flip horizontally and phones vertically.
        val orientation = if (flipboard.isTablet) FlipView.Orientation.HORIZONTAL else FlipView.Orientation.VERTICAL
        pager = FlipView(activity).apply {
            setOrientation(orientation)
            setAdapter(DetailPagerAdapter(activity, items))
            setCurrentItem(initialIndex)
        }
        // Counting starts at construction; onResume sets this again with a fresh timestamp.
        resumeTime = SystemClock.elapsedRealtime()
    }
}
