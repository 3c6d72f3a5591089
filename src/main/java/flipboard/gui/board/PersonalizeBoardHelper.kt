package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Opens the topic customizer of a board in the activity's bottom sheet.
 */
object PersonalizeBoardHelper {
    /**
     * [onDismissed] runs once the customizer's sheet is dismissed, saved or not; the section stops
     * personalizing then.
     */
    @JvmStatic
    fun showPersonalize(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData?, navFrom: String, onDismissed: () -> Unit) {
        val sheet = activity.bottomSheetLayout
        val customizer = BoardTopicCustomizer(section, activity, sheet, method, navFrom) {
            section.isPersonalizing = false
            onDismissed()
        }
        sheet.showWithSheetView(customizer.contentView, BottomSheetTransformer())
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.magazine)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.personalize)
                .set(UsageEvent.CommonEventData.method, method)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
                .submit()
    }
}
