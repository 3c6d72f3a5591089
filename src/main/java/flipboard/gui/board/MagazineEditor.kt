/*
 * Lets the user change the title and description of one of their own magazines. The section-only
 * overload looks up the magazine for the section's target and passes it to the dialog overload.
 * The dialog fills in both fields, trims what the user types and passes it to save only when the
 * title is not empty. save sends the update on an IO thread and handles the result on the main
 * thread. Only after the server answers does it copy the new values into the local magazine, log
 * success 1 or 0 and refresh the section's feed.
 */
package flipboard.gui.board

import android.app.AlertDialog
import android.view.LayoutInflater
import android.widget.EditText
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.DialogUtil
import flipboard.model.Magazine
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.RxUtil
import flipboard.toolbox.messaging.EmptySubscriber
import flipboard.toolbox.usage.UsageEvent

/**
 * Edits the title and description of one of the user's magazines.
 */
object MagazineEditor {

    /**
     * Edits the user's magazine that [section] shows; tells an error when the user has none.
     */
    @JvmStatic
    fun edit(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        // A null result means the user's magazines hold none with this target, so the user gets
        // the retry error and no editor opens.
        val magazine = FlipboardManager.instance.user.findMagazine(section.meta.magazineTarget)
        if (magazine == null) {
            DialogUtil.showError(activity, activity.getString(R.string.please_try_again_later))
        } else {
            edit(activity, section, magazine, navMethod, navFrom)
        }
    }

    /**
     * Save is taken only with a non-blank title; the section's feed is refreshed after a save.
     */
    @JvmStatic
    fun edit(activity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        val view = LayoutInflater.from(activity).inflate(R.layout.magazine_editor, null)
        val titleEdit = view.findViewById<EditText>(R.id.magazine_editor_title)
        val descriptionEdit = view.findViewById<EditText>(R.id.magazine_editor_description)
        titleEdit.setText(magazine.title)
        descriptionEdit.setText(magazine.description)
        AlertDialog.Builder(activity)
                .setTitle(R.string.edit_magazine_title)
                .setView(view)
                .setPositiveButton(R.string.save_button) { _, _ ->
                    val title = titleEdit.text.toString().trim()
                    val description = descriptionEdit.text.toString().trim()
                    // Because the text is trimmed first, a title of only spaces, such as "   ",
                    // counts as empty and is refused here.
                    if (title.isEmpty()) {
                        DialogUtil.showError(activity, activity.getString(R.string.magazine_title_required))
                    } else {
                        save(activity, section, magazine, title, description, navMethod, navFrom)
                    }
                }
                .setNegativeButton(R.string.cancel_button, null)
                .show()
    }

    private fun save(activity: FlipboardActivity, section: Section, magazine: Magazine, title: String, description: String, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        // The event is built before the request with its identifying fields, and whichever
        // callback below runs adds success 1 or 0 and submits it.
        val event = UsageEvent.create(UsageEvent.EventAction.edit, UsageEvent.EventCategory.magazine)
                .set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
                .set(UsageEvent.CommonEventData.magazine_id, magazine.magazineTarget)
                .set(UsageEvent.CommonEventData.method, navMethod)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
        // subscribeOnIo keeps the network call off the main thread, and observeOnMain brings the
        // callbacks back, since they show toasts and change the magazine object. EmptySubscriber
        // only starts the request, because all handling is in the callbacks.
        RxUtil.observeOnMain(RxUtil.subscribeOnIo(FlipboardManager.instance.flapClient.api.updateMagazine(magazine.magazineTarget, title, description)))
                .doOnNext {
                    // The local fields change only after the server accepts the update, so a
                    // failed request leaves the magazine unchanged.
                    magazine.title = title
                    magazine.description = description
                    event.set(UsageEvent.CommonEventData.success, 1).submit()
                    DialogUtil.showSuccess(activity, activity.getString(R.string.magazine_editing_updated_item_toast))
                    // The refresh lets the section's feed show the new title and description.
                    FeedUpdater.updateFeed(section, false)
                }
                .doOnError {
                    event.set(UsageEvent.CommonEventData.success, 0).submit()
                    DialogUtil.showError(activity, activity.getString(R.string.please_try_again_later))
                }
                .subscribe(EmptySubscriber())
    }
}
