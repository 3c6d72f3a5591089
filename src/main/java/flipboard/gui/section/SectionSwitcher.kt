/*
 * Lists the user's sections, except this one and cover stories, in a dialog, and opens the picked
 * one tagged with the switcher's navigation source.
 */
package flipboard.gui.section

import android.support.v7.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * A quick list of the user's other sections, opened from a section's header, to go straight to
 * another one.
 */
class SectionSwitcher(private val activity: FlipboardActivity, private val section: Section) {

    fun show() {
        val sections = FlipboardManager.instance.user.sections
                .filter { it !== section && !it.isCoverStories() }
        // With nothing to switch to, no dialog is shown.
        if (sections.isEmpty()) {
            return
        }
        // A section without a title shows as an empty row; the titles keep the list's order, so
        // the picked index maps straight back to its section.
        val titles = sections.map { it.getTitle() ?: "" }.toTypedArray()
        AlertDialog.Builder(activity)
                .setTitle(R.string.section_switcher_title)
                .setItems(titles) { dialog, which ->
                    dialog.dismiss()
                    SectionNavigator.forSection(sections[which]).openSection(activity, NAV_FROM)
                }
                .show()
    }

    companion object {
        private const val NAV_FROM = "fast_section_switcher"
    }
}
