package flipboard.gui.section

import flipboard.model.BoardsResponse
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker2
import rx.Observable

/**
 * Links magazines to boards.
 */
object BoardMagazineHelper {

    /**
     * Adds [magazine] to the topics of [board], the board of the topic [rootTopicId], then
     * refreshes the board's feed so the magazine's stories show in it.
     */
    @JvmStatic
    fun addMagazineToBoard(board: Section, magazine: Section, rootTopicId: String): Observable<BoardsResponse> {
        return FlipboardManager.instance.flapClient.service
                .updateBoardAddAndRemoveSections(board.boardId, listOf(magazine.tocSection.remoteid), null, board.tocSection.version)
                .doOnNext {
                    UsageTracker2.createSectionEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, board).apply {
                        set(UsageEvent.CommonEventData.target_id, rootTopicId)
                        set(UsageEvent.CommonEventData.magazine_id, magazine.meta.magazineTarget)
                    }.submit()
                    FeedUpdater.updateFeed(board, false)
                }
    }
}
