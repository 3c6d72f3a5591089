/*
 * Board helpers for logging board creation, opening a board from a magazine, and opening the topic
 * customizer for one of the user's boards. The two log methods send create events in the magazine
 * category: success 1 with the item count and the board's id, or success 0 with only the type and
 * origin. openBoardSection and openCustomizeBoard both look up their data on an IO thread and act
 * on the main thread.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.DialogUtil
import flipboard.gui.section.SectionNavigator
import flipboard.io.FavoritesRepository
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.RxUtil
import flipboard.toolbox.messaging.EmptySubscriber
import flipboard.toolbox.usage.UsageEvent
import rx.Observable

/**
 * Board creation usage, and opening or customizing a board.
 */
object BoardsHelper {

    /**
     * Call after a board was made; board supplies the remoteid recorded as section_id, and
     * numberItems goes out as number_items.
     */
    @JvmStatic
    fun logBoardCreated(type: String, numberItems: Int, navFrom: String, board: Section.Meta) {
        UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine)
                .set(UsageEvent.CommonEventData.type, type)
                .set(UsageEvent.CommonEventData.number_items, numberItems)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.section_id, board.remoteid)
                .set(UsageEvent.CommonEventData.success, 1)
                .submit()
    }

    /**
     * The failure event has no item count or section id, only the type and where creation started.
     */
    @JvmStatic
    fun logBoardCreateFailed(type: String, navFrom: String) {
        UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine)
                .set(UsageEvent.CommonEventData.type, type)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.success, 0)
                .submit()
    }

    /**
     * Opens the favorite board whose root topic is [rootTopicId]; without one, the magazine
     * section itself is opened.
     */
    @JvmStatic
    fun openBoardSection(activity: FlipboardActivity, magazineSection: Section, rootTopicId: String, navFrom: String) {
        // Matches on the root topic of each favorite's tocSection: favorites without one never
        // match, and the first match wins.
        RxUtil.observeOnMain(RxUtil.subscribeOnIo(FavoritesRepository.getFavorites()))
                .doOnNext { favorites ->
                    val board = favorites.firstOrNull { it.tocSection.rootTopic?.remoteid == rootTopicId } ?: magazineSection
                    SectionNavigator.forSection(board).openSection(activity, navFrom)
                }
                .subscribe(EmptySubscriber())
    }

    /**
     * Opens the topic customizer of the user's board [remoteId], adding it to home first when
     * [addToHome] is set.
     */
    @JvmStatic
    fun openCustomizeBoard(activity: FlipboardActivity, addToHome: Boolean, navFrom: String, remoteId: String) {
        // A missing remoteId throws inside map, which ends the chain in the error handler below;
        // the user's existing section is reused when found, else a new Section is made from the
        // board.
        val boards: Observable<Section> = FlipboardManager.instance.flapClient.getBoards()
                .map { response ->
                    val board = response.results.firstOrNull { it.remoteid == remoteId }
                            ?: throw IllegalArgumentException("No board $remoteId")
                    FlipboardManager.instance.user.findSection(board.remoteid) ?: Section(board)
                }
                .flatMap { section ->
                    if (addToHome) FavoritesRepository.addFavorite(section, navFrom).map { section } else Observable.just(section)
                }
        // With addToHome set, the customizer opens only after the add emitted, and it is then
        // shown for the same section that was added.
        RxUtil.observeOnMain(RxUtil.subscribeOnIo(boards))
                .doOnNext { section ->
                    PersonalizeBoardHelper.showPersonalize(activity, section, null, navFrom) {}
                }
                .doOnError {
                    // One message covers a failed board fetch, an unknown remoteId and a failed
                    // add to home alike.
                    DialogUtil.showError(activity, activity.getString(R.string.please_try_again_later))
                }
                .subscribe(EmptySubscriber())
    }
}
