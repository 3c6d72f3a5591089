/*
 * Turns section and magazine home edits into server requests and reports the outcome to the user.
 * addMagazineSection gets a section for the magazine from the user and hands the add-favorite
 * request to updateHomeSections. updateHomeSections runs any such request on an IO thread and,
 * back on the main thread, records an edit usage event and shows a success or error message once
 * the request completes or fails. removeSection asks first, then destroys the magazine on the
 * server, changing the user's magazines, sections and home list only after a reply. editMagazine
 * only forwards to MagazineEditor.
 */
package flipboard.gui.board

import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.DialogUtil
import flipboard.gui.dialog.ActionDialog
import flipboard.gui.dialog.DialogListener
import flipboard.io.FavoritesRepository
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.RxUtil
import flipboard.toolbox.messaging.EmptySubscriber
import flipboard.toolbox.usage.UsageEvent
import rx.Observable

/**
 * Home and magazine actions on a section: adding a magazine to home, adding or removing a section
 * from home, editing and deleting a magazine.
 */
object BoardSectionHelper {

    /**
     * Follows the magazine and adds it to home.
     */
    @JvmStatic
    fun addMagazineSection(magazine: Magazine, activity: FlipboardActivity, navFrom: String) {
        // The section is built from the magazine's id, feed type, title, service and image; no
        // navigation method is known here, so the event is given null for it.
        val section = FlipboardManager.instance.user.addOrGetSection(magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL)
        updateHomeSections(FavoritesRepository.addFavorite(section, navFrom), activity, section, UsageEvent.EventDataType.add_to_home, null, navFrom)
    }

    /**
     * Opens the editor of the user's magazine shown by [section].
     */
    @JvmStatic
    fun editMagazine(activity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        MagazineEditor.edit(activity, section, magazine, navMethod, navFrom)
    }

    /**
     * Runs a home update ([type] add_to_home or remove_from_home) and tells the user how it went.
     */
    @JvmStatic
    fun updateHomeSections(request: Observable<*>, activity: FlipboardActivity, section: Section, type: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData?, navFrom: String) {
        // The event is built before the request runs and finished with its success flag in
        // whichever callback fires; a null navMethod is passed into the method field as it is.
        val event = UsageEvent.create(UsageEvent.EventAction.edit, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.type, type)
                .set(UsageEvent.CommonEventData.method, navMethod)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
        // Any type other than remove_from_home, not only add_to_home, gets the added-to-home
        // message.
        val done = if (type == UsageEvent.EventDataType.remove_from_home) R.string.removed_from_home_format else R.string.added_to_home_format
        // Success is reported on completion, not on each item, so a request that finishes without
        // emitting still counts as done; the section title is formatted into the chosen message.
        RxUtil.observeOnMain(RxUtil.subscribeOnIo(request))
                .doOnCompleted {
                    event.set(UsageEvent.CommonEventData.success, 1).submit()
                    DialogUtil.showSuccess(activity, Format.format(activity.getString(done), section.title))
                }
                .doOnError {
                    event.set(UsageEvent.CommonEventData.success, 0).submit()
                    DialogUtil.showError(activity, activity.getString(R.string.please_try_again_later))
                }
                .subscribe(EmptySubscriber())
    }

    /**
     * Asks first; on yes deletes the user's magazine on the server and drops its section.
     */
    @JvmStatic
    fun removeSection(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        val magazineTarget = section.meta.magazineTarget
        // Without a magazine target there is no id to destroy, so the error shows at once and no
        // confirmation dialog opens.
        if (magazineTarget == null) {
            DialogUtil.showError(activity, activity.getString(R.string.please_try_again_later))
            return
        }
        ActionDialog().apply {
            setTitle(Format.format(activity.getString(R.string.delete_magazine_confirm_title_format), section.title))
            setPositiveButton(R.string.delete_button)
            setNegativeButton(R.string.cancel_button)
            listener = object : DialogListener() {
                override fun onPositive(dialog: DialogFragment) {
                    val event = UsageEvent.create(UsageEvent.EventAction.delete, UsageEvent.EventCategory.magazine)
                            .set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
                            .set(UsageEvent.CommonEventData.magazine_id, magazineTarget)
                            .set(UsageEvent.CommonEventData.method, navMethod)
                            .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    // Built only after the user says yes; the magazine target is both the id
                    // destroyed on the server and the magazine id kept in the event.
                    RxUtil.observeOnMain(RxUtil.subscribeOnIo(FlipboardManager.instance.flapClient.api.destroyMagazine(magazineTarget)))
                            .doOnNext {
                                // The magazine and its section are dropped locally only after the
                                // server replied with an item; an error leaves both in place.
                                FlipboardManager.instance.user.removeMagazine(magazineTarget)
                                FlipboardManager.instance.user.removeSection(section)
                                // the server took the magazine off the home too: the kept home list is read anew
                                RxUtil.subscribeOnIo(FavoritesRepository.refresh()).subscribe(EmptySubscriber())
                                event.set(UsageEvent.CommonEventData.success, 1).submit()
                                DialogUtil.showSuccess(activity, activity.getString(R.string.magazine_deleted_message))
                            }
                            .doOnError {
                                event.set(UsageEvent.CommonEventData.success, 0).submit()
                                DialogUtil.showError(activity, activity.getString(R.string.please_try_again_later))
                            }
                            .subscribe(EmptySubscriber())
                }
            }
            show(activity, "delete_magazine")
        }
    }
}
