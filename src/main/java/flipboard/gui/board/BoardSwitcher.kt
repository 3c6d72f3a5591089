/*
 * Reads the home favorites on an IO thread and, back on the main thread, offers them in a list
 * dialog that opens the picked section. The current section is left out by isSame. The dialog is
 * skipped when the activity is finishing, so a late reply does not show over a closing screen.
 */
package flipboard.gui.board

import android.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.section.SectionNavigator
import flipboard.io.FavoritesRepository
import flipboard.service.Section
import flipboard.toolbox.RxUtil
import flipboard.toolbox.messaging.EmptySubscriber
import flipboard.toolbox.usage.UsageEvent

/**
 * Lets the user jump from a section to another of the sections on home.
 */
object BoardSwitcher {
    /**
     * Lists the home sections other than [section]; picking one opens it. Nothing shows when there
     * is no other.
     */
    @JvmStatic
    fun show(activity: FlipboardActivity, section: Section, navFrom: String) {
        RxUtil.observeOnMain(RxUtil.subscribeOnIo(FavoritesRepository.getFavorites()))
                .doOnNext { favorites ->
                    val others = favorites.filter { !it.isSame(section) }
                    if (others.isNotEmpty() && !activity.isFinishing) {
                        // titles and others share one order, so the dialog's which index picks the
                        // matching section; a null title shows as an empty row.
                        val titles = others.map { it.title ?: "" }.toTypedArray()
                        AlertDialog.Builder(activity)
                                .setTitle(R.string.switch_section_title)
                                .setItems(titles) { _, which ->
                                    val target = others[which]
                                    // The navigate event goes out before the section opens and
                                    // carries the picked section's id and the caller's navFrom.
                                    UsageEvent.create(UsageEvent.EventAction.navigate, UsageEvent.EventCategory.section)
                                            .set(UsageEvent.CommonEventData.section_id, target.tocSection.remoteid)
                                            .set(UsageEvent.CommonEventData.nav_from, navFrom)
                                            .submit()
                                    SectionNavigator.forSection(target).openSection(activity, navFrom)
                                }
                                .setNegativeButton(R.string.cancel_button, null)
                                .show()
                    }
                }
                .subscribe(EmptySubscriber())
    }
}
