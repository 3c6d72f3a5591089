package flipboard.gui.board

import flipboard.toolbox.usage.UsageEvent

/**
 * Usage of the last carousel page, the board creator.
 */
object LastPageUsage {
    @JvmStatic
    fun logShown() {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "find_your_passion")
                .set(UsageEvent.CommonEventData.nav_from, "home_carousel")
                .submit()
    }
}
