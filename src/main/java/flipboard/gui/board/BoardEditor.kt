/*
 * Builds the board edit menu and carries out its two actions. editSection shows a two-item list;
 * the first item leads to personalize, which flags the section as personalizing before opening the
 * topic customizer, and the second leads to confirmDeleteSection. Only a positive answer in that
 * dialog reaches deleteSection. deleteSection needs the section's board id and calls the server's
 * delete on an IO thread. Back on the main thread it updates the user's sections, refreshes home,
 * records a usage event with success 1 or 0 and shows a message.
 */
package flipboard.gui.board

import android.app.AlertDialog
import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.DialogUtil
import flipboard.gui.dialog.ActionDialog
import flipboard.gui.dialog.DialogListener
import flipboard.io.FavoritesRepository
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.RxUtil
import flipboard.toolbox.messaging.EmptySubscriber
import flipboard.toolbox.usage.UsageEvent

/**
 * Editing of a board: its topics, and deleting it.
 */
object BoardEditor {

    /**
     * Offers the board's edits: personalizing its topics, or deleting it.
     */
    @JvmStatic
    fun editSection(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        val options = arrayOf(activity.getString(R.string.magazine_menu_personalize), activity.getString(R.string.action_sheet_delete_section))
        AlertDialog.Builder(activity)
                .setTitle(Format.format(activity.getString(R.string.action_sheet_edit_section_format), section.title))
                .setItems(options) { _, which ->
                    when (which) {
                        // which is the index into options: 0 is personalize and any other index is
                        // delete; the section's tocSection.remoteid is passed on as the id
                        // recorded in the delete event.
                        0 -> personalize(activity, section, navMethod, navFrom)
                        else -> confirmDeleteSection(section, activity, section.tocSection.remoteid, navMethod, navFrom)
                    }
                }
                .setNegativeButton(R.string.cancel_button, null)
                .show()
    }

    /**
     * Opens the topic customizer of the board.
     */
    @JvmStatic
    fun personalize(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        // The flag is set before the customizer opens; the empty callback means nothing more
        // happens here when the customizer calls back.
        section.isPersonalizing = true
        PersonalizeBoardHelper.showPersonalize(activity, section, navMethod, navFrom) {}
    }

    /**
     * Asks first; on yes deletes the board on the server, then drops it from the user's sections
     * and from home.
     */
    @JvmStatic
    fun confirmDeleteSection(section: Section, activity: FlipboardActivity, sectionId: String, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        ActionDialog().apply {
            setTitle(Format.format(activity.getString(R.string.delete_board_confirm_title_format), section.title))
            setPositiveButton(R.string.delete_button)
            setNegativeButton(R.string.cancel_button)
            listener = object : DialogListener() {
                override fun onPositive(dialog: DialogFragment) {
                    // Cancel has no handler, so declining or dismissing leaves the board
                    // untouched.
                    deleteSection(section, activity, sectionId, navMethod, navFrom)
                }
            }
            show(activity, "delete_board")
        }
    }

    private fun deleteSection(section: Section, activity: FlipboardActivity, sectionId: String, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        // Without a board id there is nothing to ask the server to delete, so the user only sees
        // the retry-later error and no usage event is sent.
        val boardId = section.boardId
        if (boardId == null) {
            DialogUtil.showError(activity, activity.getString(R.string.please_try_again_later))
            return
        }
        val event = UsageEvent.create(UsageEvent.EventAction.delete, UsageEvent.EventCategory.magazine)
                .set(UsageEvent.CommonEventData.section_id, sectionId)
                .set(UsageEvent.CommonEventData.method, navMethod)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
        // The request runs on an IO thread and its callbacks run on the main thread, so they may
        // touch the user's data, dialogs and views.
        RxUtil.observeOnMain(RxUtil.subscribeOnIo(FlipboardManager.instance.flapClient.service.deleteBoard(boardId)))
                .doOnNext {
                    // The local section is removed only after the server replied with an item; on
                    // error the user's sections stay as they were.
                    FlipboardManager.instance.user.removeSection(section)
                    // the server took the board off the home too: the kept home list is read anew
                    RxUtil.subscribeOnIo(FavoritesRepository.refresh()).subscribe(EmptySubscriber())
                    event.set(UsageEvent.CommonEventData.success, 1).submit()
                    DialogUtil.showSuccess(activity, activity.getString(R.string.board_deleted_message))
                }
                .doOnError {
                    event.set(UsageEvent.CommonEventData.success, 0).submit()
                    DialogUtil.showError(activity, activity.getString(R.string.please_try_again_later))
                }
                .subscribe(EmptySubscriber())
    }
}
