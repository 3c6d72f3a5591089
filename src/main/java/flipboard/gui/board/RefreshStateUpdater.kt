/*
 * Maps a section's events onto one container's pull-to-refresh spinner: shown on Loading, hidden
 * on Updated or Idle.
 */
package flipboard.gui.board

import flipboard.gui.SwipeRefreshContainer
import flipboard.service.Section
import rx.functions.Action1

class RefreshStateUpdater(private val refreshContainer: SwipeRefreshContainer) : Action1<Section.SectionEvent> {

    override fun call(e: Section.SectionEvent) {
        // Cached and Failed leave the spinner as it is, so it changes again only on a later
        // Loading, Updated or Idle event.
        when (e) {
            is Section.SectionEvent.Loading -> refreshContainer.setRefreshing(true)
            is Section.SectionEvent.Cached, is Section.SectionEvent.Failed -> {
            }
            is Section.SectionEvent.Updated, is Section.SectionEvent.Idle -> refreshContainer.setRefreshing(false)
        }
    }

}
