package flipboard.util

import flipboard.toolbox.usage.UsageEvent

/** Usage events about the user's boards. */
object BoardUsageEvents {
    @JvmStatic
    fun create(action: UsageEvent.EventAction): UsageEvent =
        UsageEvent.create(action, UsageEvent.EventCategory.magazine).set(UsageEvent.CommonEventData.type, "board")
}
