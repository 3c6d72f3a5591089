/*
 * Turns text typed into the field into a server search and grouped result rows. Text changes,
 * debounced by 300 ms, reach search, which skips repeats and cancels the previous request. search
 * then shows a loading row and fills rows through buildRows, or a no-results row on failure.
 * currentQuery is the shared state: see-all requests and click logging read it, and see-all
 * replies are dropped once it has moved on. onShown and onHidden bracket each visit, raising the
 * keyboard and then cancelling the running search.
 */
package flipboard.gui.search

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.google.firebase.perf.FirebasePerformance
import com.jakewharton.rxbinding.widget.RxTextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.section.SectionNavigator
import flipboard.model.SearchResultItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.DimensionUtils
import flipboard.toolbox.RxUtil
import flipboard.toolbox.messaging.EmptySubscriber
import rx.Observable
import rx.Subscription
import java.util.concurrent.TimeUnit

/**
 * The search screen: a query field and its results, grouped by kind (topics, magazines, profiles,
 * the rest), each group showing its first results and a "see all" row. Typing searches after a
 * short pause; each search's state is posted to SearchEvents.listeners.
 *
 * [inSheet] is set when shown in a bottom sheet (back dismisses the sheet) rather than as a whole
 * screen (back finishes the activity); [parent] only gives the content its layout params.
 */
class SearchViewPresenter(private val activity: FlipboardActivity, searchTerm: String?, private val inSheet: Boolean, parent: ViewGroup?) {
    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.search_view, parent, false)
    private val inputView: EditText = contentView.findViewById(R.id.search_view_input)
    private val clearButton: View = contentView.findViewById(R.id.search_view_clear)
    private val resultsView: RecyclerView = contentView.findViewById(R.id.search_view_results)
    /**
     * Each callback is a method of this presenter except the last, which is empty.
     */
    private val adapter = SearchResultsAdapter(::seeMoreSearch, ::openSection, ::seeMoreSearch, ::onItemClicked, ::openSection) {}

    private var navFrom: String = "search"
    /**
     * The last query searched, trimmed. It starts empty, so an empty field at start causes no
     * request and no Idle post.
     */
    private var currentQuery: String = ""
    /**
     * Records when the current query's request started, so elapsed times can be reported for
     * results and clicks.
     */
    private var queryStartTime = 0L
    /**
     * Holds only the main search's request; a new search or onHidden cancels it.
     */
    private var searchSubscription: Subscription? = null

    init {
        resultsView.layoutManager = LinearLayoutManager(activity)
        resultsView.adapter = adapter
        contentView.findViewById<View>(R.id.search_view_back).setOnClickListener {
            DimensionUtils.hideSoftKeyboard(activity)
            if (inSheet) activity.bottomSheetLayout.dismissSheet() else activity.finish()
        }
        clearButton.setOnClickListener { inputView.setText("") }
        if (!searchTerm.isNullOrEmpty()) {
            inputView.setText(searchTerm)
            inputView.setSelection(searchTerm.length)
        }
        // The initial text, if any, is the first value and searches right away.
        RxUtil.observeOnMain(RxTextView.textChanges(inputView).debounce(300, TimeUnit.MILLISECONDS))
                .doOnNext { search(it.toString().trim()) }
                .subscribe(EmptySubscriber())
    }

    /** Focuses the field with the keyboard up. */
    fun onShown(navFrom: String?) {
        this.navFrom = navFrom ?: "search"
        SearchEvents.logEnterSearchBar()
        inputView.requestFocus()
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(inputView, InputMethodManager.SHOW_IMPLICIT)
    }

    fun onHidden() {
        DimensionUtils.hideSoftKeyboard(activity)
        // Cancels an in-flight search so its rows and events never arrive.
        searchSubscription?.unsubscribe()
    }

    private fun search(query: String) {
        // Debounced text can trim to the same query twice (for example "cat" then "cat "), so an
        // equal query is ignored.
        if (query == currentQuery) {
            return
        }
        currentQuery = query
        // Cancels before the next request so a slower, older reply cannot overwrite newer rows.
        searchSubscription?.unsubscribe()
        clearButton.visibility = if (query.isEmpty()) View.GONE else View.VISIBLE
        // An empty query clears the list and reports Idle without any request.
        if (query.isEmpty()) {
            adapter.setItems(emptyList())
            SearchEvents.listeners.post(SearchEvents.SearchState.Idle())
            return
        }
        adapter.setItems(listOf(ResultItem.LOADING))
        queryStartTime = System.currentTimeMillis()
        // The same trace goes to logReceive on both success and failure.
        val trace = FirebasePerformance.startTrace("search")
        searchSubscription = RxUtil.observeOnMain(RxUtil.subscribeOnIo(FlipboardManager.instance.flapClient.searchSections(query, null)))
                .doOnNext { response ->
                    val results = response.searchResultItems
                    val rows = buildRows(query, results)
                    adapter.setItems(rows)
                    // Listeners get Empty when nothing matched, otherwise Results with the query.
                    SearchEvents.listeners.post(if (results.isEmpty()) SearchEvents.SearchState.Empty() else SearchEvents.SearchState.Results(results, query))
                    SearchEvents.logReceive(query, query, results.size, "all", if (results.isEmpty()) 0 else 1, navFrom,
                            System.currentTimeMillis() - queryStartTime, 1, trace)
                }
                .doOnError {
                    // A failed request looks like an empty search to both the list and the
                    // listeners.
                    adapter.setItems(listOf(ResultItem.NO_RESULTS))
                    SearchEvents.listeners.post(SearchEvents.SearchState.Empty())
                    SearchEvents.logReceive(query, query, 0, "all", 0, navFrom, System.currentTimeMillis() - queryStartTime, 0, trace)
                }
                .subscribe(EmptySubscriber())
    }

    private fun buildRows(query: String, results: List<SearchResultItem>): List<ResultItem> {
        if (results.isEmpty()) {
            return listOf(ResultItem.NO_RESULTS)
        }
        val rows = ArrayList<ResultItem>()
        // groupBy keeps each group in the server's order, but groups are emitted in CATEGORIES
        // order, not in the order they first appear.
        val groups = results.groupBy { categoryOf(it) }
        for (category in CATEGORIES) {
            val items = groups[category] ?: continue
            // The separator flag is false only for the first header added, whatever its category.
            rows.add(HeaderResultItem(activity.getString(headerTitle(category)), rows.isNotEmpty()))
            // For example, 10 topics give 6 rows then a see-all row, while 3 magazines give all 3
            // and no see-all row.
            val shown = if (category == CATEGORY_TOPIC) TOPICS_SHOWN else RESULTS_SHOWN
            items.take(shown).mapTo(rows) { rowFor(it) }
            if (items.size > shown) {
                rows.add(MoreResultItem(activity.getString(headerTitle(category)), query, category))
            }
        }
        return rows
    }

    /**
     * Replaces the "see all" row at [position] with every result of [category] past the ones
     * already shown.
     */
    private fun seeMoreSearch(query: String, category: String, position: Int) {
        // This must match the count buildRows showed, since drop(shown) skips exactly those rows.
        val shown = if (category == CATEGORY_TOPIC) TOPICS_SHOWN else RESULTS_SHOWN
        SearchEvents.logInteract(query, currentQuery, category)
        // The other category is not a server type, so it searches every type and filters locally.
        val type = if (category == CATEGORY_OTHER) null else category
        // This request is not kept in searchSubscription, so a new search does not cancel it. The
        // currentQuery check below discards stale replies.
        RxUtil.observeOnMain(RxUtil.subscribeOnIo(FlipboardManager.instance.flapClient.searchSections(query, type)))
                .doOnNext { response ->
                    val more = response.searchResultItems.filter { categoryOf(it) == category }.drop(shown).map { rowFor(it) }
                    // Inserts only while the query is still current and the position still in
                    // range. For example, typing a new query before the reply arrives discards it.
                    if (query == currentQuery && position < adapter.itemCount) {
                        adapter.insertItemsAt(more, position)
                    }
                }
                .subscribe(EmptySubscriber())
    }

    /**
     * Binds a see-all request to the query now in the field.
     */
    private fun seeMoreSearch(category: String, position: Int) = seeMoreSearch(currentQuery, category, position)

    private fun onItemClicked(position: Int, item: SearchResultItem) {
        // A click at position 0 or 1 is reported with 1, and any later position with 0.
        SearchEvents.logNavigate(currentQuery, currentQuery, position, item, if (position <= 1) 1 else 0, navFrom,
                System.currentTimeMillis() - queryStartTime)
        // A result without a remote id is logged but opens nothing.
        val remoteId = item.remoteid?.toString() ?: return
        // Prefers the user's existing section for that id; otherwise builds one from the result,
        // using the default feed type when the result has none.
        val section = FlipboardManager.instance.user.findSection(remoteId)
                ?: Section(remoteId, item.feedType ?: Section.DEFAULT_FEED_TYPE, item.title, item.service, item.imageURL, false)
        SectionNavigator.forSection(section).openSection(activity, "search")
    }

    private fun openSection(remoteId: String) {
        // With no matching user section, a bare section carrying only the id is opened.
        val section = FlipboardManager.instance.user.findSection(remoteId) ?: Section(remoteId, null, null, null, null, false)
        SectionNavigator.forSection(section).openSection(activity, "search")
    }

    private fun rowFor(item: SearchResultItem): ResultItem = when (categoryOf(item)) {
        CATEGORY_TOPIC -> TopicTagResultItem(item)
        CATEGORY_MAGAZINE -> MagazineResultItem(item)
        else -> GeneralResultItem(item)
    }

    /**
     * Feed types with no label fall into the other category.
     */
    private fun categoryOf(item: SearchResultItem): String = SearchEvents.feedTypeLabels[item.feedType] ?: CATEGORY_OTHER

    private fun headerTitle(category: String): Int = when (category) {
        CATEGORY_TOPIC -> R.string.search_header_topics
        CATEGORY_MAGAZINE -> R.string.search_header_magazines
        CATEGORY_PROFILE -> R.string.search_header_profiles
        else -> R.string.search_header_other
    }

    companion object {
        private const val CATEGORY_TOPIC = "topic"
        private const val CATEGORY_MAGAZINE = "magazine"
        private const val CATEGORY_PROFILE = "profile"
        private const val CATEGORY_OTHER = "other"
        /**
         * Sets the order of groups on screen.
         */
        private val CATEGORIES = listOf(CATEGORY_TOPIC, CATEGORY_MAGAZINE, CATEGORY_PROFILE, CATEGORY_OTHER)
        private const val TOPICS_SHOWN = 6
        private const val RESULTS_SHOWN = 3
    }
}
