/*
 * Handles a pull-to-refresh on a carousel board: it submits a section reload usage event with
 * target id "pull_down", then asks the feed updater to refresh that section.
 */
package flipboard.gui.board

import android.support.v4.widget.SwipeRefreshLayout
import flipboard.service.FeedUpdater
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker2

class ReloadListener(private val item: CarouselPage.SectionCarouselPage) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        UsageTracker2.createEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.reload, item.section).apply {
            set(UsageEvent.CommonEventData.target_id, "pull_down")
            submit()
        }
        FeedUpdater.refreshSection(item.section, false)
    }
}
