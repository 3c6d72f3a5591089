/*
 * Fills an overflow menu with actions for one section. A section already on home gets a remove
 * item that asks for confirmation in a dialog. Any other section gets an add-to-home item that
 * acts at once. A delete item follows when it is allowed. Every item calls onSelect before its own
 * action.
 */
package flipboard.gui.section.component

import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.OverflowMenu
import flipboard.gui.dialog.ActionDialog
import flipboard.gui.dialog.DialogListener
import flipboard.gui.board.BoardEditor
import flipboard.gui.board.BoardSectionHelper
import flipboard.io.FlipboardApi
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object SectionMenus {
    /**
     * Four placeholder colors. The magazine grid picks one by position modulo this size.
     */
    val tocPlaceholderIds = intArrayOf(R.color.toc_tile_placeholder_1, R.color.toc_tile_placeholder_2, R.color.toc_tile_placeholder_3, R.color.toc_tile_placeholder_4)

    /**
     * Show overFlow menu for a section

     * @param presenter overflow menu
     * @param flipboardActivity flipboard activity
     * @param section section
     * @param navMethod navigation method
     * @param navFrom navigation from
     * @param showDelete indicates whether to add delete option
     * @param onSelect callback when item is selected
     */
    fun showSectionMenu(presenter: OverflowMenu, flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, showDelete: Boolean = true, onSelect: () -> Unit = {}) {
        if (FlipboardApi.isOnHome(section)) {
            val title = flipboardActivity.getString(R.string.action_sheet_remove_from_home)
            presenter.addItemByTitle(title, {
                // onSelect runs before the dialog opens, so it fires even if the user then
                // cancels.
                onSelect()
                ActionDialog().apply {
                    setTitle(flipboardActivity.getString(R.string.action_sheet_remove_from_home))
                    setPositiveButton(R.string.remove_button)
                    setNegativeButton(R.string.cancel_button)
                    listener = object : DialogListener() {
                        override fun onPositive(dialog: DialogFragment) {
                            // Removal from home happens only on the positive button. Cancel does
                            // nothing.
                            BoardSectionHelper.updateHomeSections(FlipboardApi.sectionLinks(listOf(section), navFrom), flipboardActivity, section, UsageEvent.EventDataType.remove_from_home, navMethod, navFrom)
                        }
                    }
                    show(flipboardActivity, "remove_from_home")
                }
            })
        } else {
            presenter.addItemById(R.string.action_sheet_add_to_home, true, {
                onSelect()
                BoardSectionHelper.updateHomeSections(FlipboardApi.addToHome(section, navFrom), flipboardActivity, section, UsageEvent.EventDataType.add_to_home, navMethod, navFrom)
            })
        }

        // Delete needs showDelete, and the section must be a board or the target magazine's author
        // must be the current user. Safe calls turn a missing magazine or author into null for the
        // comparison.
        if (showDelete && (section.isBoard || FlipboardManager.instance.user.getMagazine(section.meta.magazineTarget)?.author?.userid == FlipboardManager.instance.user.uid)) {
            val title = flipboardActivity.getString(R.string.action_sheet_delete_section)
            presenter.addItemByTitle(title, {
                onSelect()
                // Boards go to BoardEditor.confirmDeleteSection with their remote id. Other
                // sections are removed through BoardSectionHelper.
                if (section.isBoard) {
                    BoardEditor.confirmDeleteSection(section, flipboardActivity, section.remoteId, navMethod, navFrom)
                } else {
                    BoardSectionHelper.removeSection(flipboardActivity, section, navMethod, navFrom)
                }
            })
        }

    }
}
