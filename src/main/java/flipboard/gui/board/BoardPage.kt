package flipboard.gui.board

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.io.FavoritesRepository
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.toolbox.RxUtil
import flipboard.toolbox.messaging.EmptySubscriber
import rx.Observable

/**
 * The last page of the home carousel, where boards are created: the user's custom boards that are
 * not on home, then the suggested topics. A tap on either hands it to [onCreateBoardClickListener].
 */
class BoardPage(activity: FlipboardActivity, private val onCreateBoardClickListener: (TopicInfo) -> Unit) {

    @SuppressLint("InflateParams")
    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.board_page, null)
    private val topicsView: BoardsRecyclerView = contentView.findViewById(R.id.board_page_topics)
    private val loadingView: View = contentView.findViewById(R.id.board_page_loading)
    private val retryButton: View = contentView.findViewById(R.id.board_page_retry)

    /** The size the sliding title shrinks to as it reaches this page: this page's own title size. */
    val headerScale: Float = activity.resources.getDimension(R.dimen.board_page_title_text_size) /
            activity.resources.getDimension(R.dimen.home_carousel_sliding_title_text_size)

    /** The sliding title moves to the start of this page's content. */
    val headerTranslation: Float = activity.resources.getDimension(R.dimen.board_page_padding) -
            activity.resources.getDimension(R.dimen.home_carousel_scrolling_item_border_inside)

    private val fadeDistance = activity.resources.getDimension(R.dimen.board_page_fade_distance)

    init {
        topicsView.onTopicClickListener = { onCreateBoardClickListener(it) }
        retryButton.setOnClickListener { load() }
        load()
    }

    /**
     * [progress] is how far this page has come into view, 0 to 1: the list fades and slides in
     * with it.
     */
    fun setProgress(progress: Float) {
        topicsView.alpha = progress
        topicsView.translationY = (1f - progress) * fadeDistance
    }

    private fun load() {
        retryButton.visibility = View.GONE
        loadingView.visibility = View.VISIBLE
        val user = FlipboardManager.instance.user
        val suggested: Observable<List<TopicInfo>> = user.recommendedBoards.map { it.boards ?: emptyList() }
        // Signed-out users have no boards of their own.
        val custom: Observable<List<BoardsRecyclerView.CustomBoardInfo>> = if (user.isLoggedIn()) {
            Observable.zip(FlipboardManager.instance.flapClient.getBoards(), FavoritesRepository.getFavorites()) { boards, favorites ->
                boards.results
                        .filter { board -> board.rootTopic == null && favorites.none { it.tocSection.remoteid == board.remoteid } }
                        .map { BoardsRecyclerView.CustomBoardInfo(it.remoteid, it.title) }
            }
        } else {
            Observable.just(emptyList())
        }
        RxUtil.observeOnMain(RxUtil.subscribeOnIo(Observable.zip(custom, suggested) { c, s -> Pair(c, s) }))
                .doOnNext { (customBoards, topics) ->
                    loadingView.visibility = View.GONE
                    topicsView.setTopics(customBoards, topics)
                }
                .doOnError {
                    loadingView.visibility = View.GONE
                    retryButton.visibility = View.VISIBLE
                }
                .subscribe(EmptySubscriber())
    }
}
