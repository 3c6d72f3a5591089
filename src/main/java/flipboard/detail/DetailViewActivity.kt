/*
 * Shows a section's detail items as flippable web pages and reports how long they were viewed.
 * onCreate restores the section id, items and page index from saved state or the launch intent,
 * then builds a DetailPresenter. onResume and onPause accumulate visible time on the presenter.
 * onDestroy posts the total to SectionUsageTracker. Back presses first try the current page's web
 * history.
 */
package flipboard.detail

import android.os.Bundle
import android.os.SystemClock
import com.google.firebase.perf.metrics.AppStartTrace
import flipboard.activities.DetailActivity
import flipboard.gui.section.SectionPosition
import flipboard.gui.section.SectionUsageTracker
import flipboard.item.DetailItem
import flipboard.service.FlipboardManager

class DetailViewActivity : DetailActivity() {

    companion object {
        const val EXTRA_SECTION_ID = "extra_section_id"
        const val EXTRA_ITEMS = "extra_items"
        const val EXTRA_START_INDEX = "extra_start_index"

        /**
         * putParcelableArrayList needs an ArrayList, so an existing ArrayList is passed through
         * unchanged and any other list is copied.
         */
        fun <T> toArrayList(list: List<T>): ArrayList<T> {
            return if (list is ArrayList<T>) {
                list
            } else {
                ArrayList<T>(list)
            }
        }
    }

    lateinit private var sectionId: String
    lateinit private var presenter: DetailPresenter
    lateinit private var items: List<DetailItem>

    override fun onCreate(savedInstanceState: Bundle?) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.detail.DetailViewActivity")
        super.onCreate(savedInstanceState)

        // Saved state wins over the intent, so a recreated activity reopens at the page saved in
        // onSaveInstanceState. If both are missing, or the id or items are absent, the !! throws.
        val bundle = savedInstanceState ?: intent.extras
        sectionId = bundle!!.getString(EXTRA_SECTION_ID)!!
        items = bundle.getParcelableArrayList(EXTRA_ITEMS)!!
        // getInt yields 0 when the key is absent, so the first item is shown by default.
        val startIndex = bundle.getInt(EXTRA_START_INDEX)
        presenter = DetailPresenter(this, sectionId, items, startIndex)
        setContentView(presenter.pager)
    }

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.detail.DetailViewActivity")
        super.onResume()
        presenter.resumeTime = SystemClock.elapsedRealtime()
    }

    override fun onPause() {
        // Adds the visible stretch, e.g. resumed at 10000 and paused at 25000 adds 15000 ms.
        presenter.accumulatedTime += SystemClock.elapsedRealtime() - presenter.resumeTime
        // Zero marks the screen as not running, so onDestroy does not count this stretch twice.
        presenter.resumeTime = 0
        super.onPause()
    }

    override fun onDestroy() {
        // Include the time since the last resume if the activity is still running.
        var duration = presenter.accumulatedTime
        // A positive resumeTime means onPause never closed the latest stretch, so it is added
        // here.
        if (presenter.resumeTime > 0) {
            duration += SystemClock.elapsedRealtime() - presenter.resumeTime
        }
        // The report carries the section id and the total visible milliseconds.
        SectionUsageTracker.bus.post(SectionPosition(presenter.sectionId, duration))
        super.onDestroy()
    }

    override fun getPageName(): String {
        return "item"
    }

    /**
     * Handle the back button, if possible, by going back in the web view's history.
     */
    override fun onBackPressed() {
        val detailWebItemView = presenter.pager.currentView
        if (detailWebItemView is DetailWebItemView) {
            // Measured with uptimeMillis, the same clock stored in lastClickTime.
            val currentTime = SystemClock.uptimeMillis()
            val isMagazineTransitioning = FlipboardManager.instance.isMagazineTransitioning
            /**
             * Ignore backButton taps if:
             *
             * 1) The app is transitioning into/out of magazine mode.
             * 2) The back button has been tapped twice within 400 milliseconds.
             */
            if (!isMagazineTransitioning && currentTime - detailWebItemView.lastClickTime >= 400) {
                // The timestamp only updates on a tap that passes the check. A tap inside the 400
                // ms window, during a magazine transition, or with no web history falls through to
                // default back handling.
                detailWebItemView.lastClickTime = currentTime
                if (detailWebItemView.webView.canGoBack()) {
                    detailWebItemView.webView.goBack()
                    return
                }
            }
        }
        super.onBackPressed()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(EXTRA_SECTION_ID, sectionId)
        // Stores the page now showing rather than the launch index, so recreation returns to the
        // same page.
        outState.putInt(EXTRA_START_INDEX, presenter.pager.currentItem)
        outState.putParcelableArrayList(EXTRA_ITEMS, toArrayList(items))
    }

    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.detail.DetailViewActivity")
        super.onStart()
    }
}
