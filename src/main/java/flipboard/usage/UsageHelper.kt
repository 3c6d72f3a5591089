/*
 * Submits a general-category usage event for a prompt, display when shown and click when tapped,
 * carrying the prompt's type and method; set stores both enums by name.
 */
package flipboard.usage

import flipboard.toolbox.usage.UsageEvent

/** Usage events of the prompts the app shows (create an account, add a magazine...). */
object UsageHelper {
    @JvmStatic
    fun trackPromptShown(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) {
        // submit drops the event when no usage manager has been set yet.
        UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.method, method)
            .submit()
    }

    @JvmStatic
    fun trackPromptTapped(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) {
        UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.method, method)
            .submit()
    }
}
