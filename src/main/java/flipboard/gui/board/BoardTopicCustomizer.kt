/*
 * Builds the bottom-sheet content for editing a magazine's topics, loads the board's current
 * topics and then suggested topic groups, and sends the added and removed topics to the server on
 * Done. The constructor wires everything: the board fetch fills originalTopics, selectedTopics,
 * boardTopics and a local version number. When that fetch ends, the suggested groups request
 * starts using the root topic id it recorded. Picker taps and search results update
 * selectedTopics. The done handler diffs selectedTopics against originalTopics to build one update
 * call. The edited flag decides how the usage event is reported when the sheet closes.
 */
package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View

import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import com.jakewharton.rxbinding.widget.RxTextView

import flipboard.activities.FlipboardActivity
import flipboard.gui.FLSearchEditText
import flipboard.gui.IconButton
import flipboard.gui.DialogUtil
import flipboard.gui.bindDimensionPixelSize
import flipboard.model.BoardsResponse
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.CustomizeBoardResponse
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.flapresponse.TopicGroup
import flipboard.resources.R
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.DimensionUtils
import flipboard.toolbox.RxUtil
import flipboard.toolbox.messaging.EmptySubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker2

import java.util.concurrent.TimeUnit

import rx.Observable

/**
 * The UI for customizing the topics of a magazine.
 */
class BoardTopicCustomizer(private val section: Section, flipboardActivity: FlipboardActivity, parentBottomSheet: BottomSheetLayout,
                           private val method: UsageEvent.MethodEventData?, private val navFrom: String,
                           notifyDismissed: () -> Unit) {
    /**
     * Inflated with the sheet as parent but not attached, so the caller decides when to show it.
     */
    internal val contentView: View = LayoutInflater.from(flipboardActivity).inflate(R.layout.board_topic_customize_view, parentBottomSheet,
            false)
    /**
     * Views are looked up once from contentView, so the layout must contain each of these ids.
     */
    private val topicPicker: TopicPickerCloud = contentView.findViewById(R.id.topic_customize_picker)
    private val searchEditText: FLSearchEditText = contentView.findViewById(R.id.topic_customize_search_bar)
    private val searchIcon:View = contentView.findViewById(R.id.topic_customize_search_icon)
    private val backButton: View = contentView.findViewById(R.id.topic_customize_nav_back_button)
    internal val doneButton: IconButton = contentView.findViewById(R.id.topic_customize_done)

    /**
     * Resolved lazily from contentView's resources the first time it is read.
     */
    private val spacing: Int by contentView.bindDimensionPixelSize(R.dimen.topic_grid_spacing)

    /**
     * Stays null until the board response arrives and is then passed to the suggested-groups
     * request.
     */
    private var rootTopicRemoteId: String? = null
    /**
     * Topics of the board as last reported by the server, used only for the usage event's target
     * ids.
     */
    private var boardTopics: List<TopicInfo> = emptyList()
    /**
     * Snapshot of the topics the board had on load; the done handler diffs against it.
     */
    private var originalTopics: Set<TopicInfo> = setOf()

    /** The set of topics currently selected. Initially defined by originalTopics, then updated based
     * on user interactions with the view.  */
    internal var selectedTopics: Set<TopicInfo> = setOf()

    /** Whether edits have been saved in this session  */
    private var edited: Boolean = false

    /**
     * All listeners and requests start here, so building an instance has side effects on the sheet
     * and the network.
     */
    init {

        // the actual amount of content for each child
        val contentWidth = DimensionUtils.getScreenWidth(flipboardActivity) - topicPicker.paddingLeft - topicPicker.paddingRight - spacing * 3

        val topicRowLayout = R.layout.board_related_topic_row
        val topicButtonLayout = R.layout.board_related_topic_view
        topicPicker.topicRowLayoutResId = topicRowLayout
        // The picker list shares the picker's adapter, so list changes show through that adapter.
        topicPicker.topicPickerList = TopicPickerList(topicPicker.topicsAdapter, contentWidth, topicRowLayout, topicButtonLayout)
        topicPicker.adapter = topicPicker.topicsAdapter

        // Load the board's current topics, then the suggested topic groups
        var version: Int = -1
        // The version from this response is kept in a local that the done handler captures; it
        // stays -1 if no response arrives.
        RxUtil.observeOnMain(RxUtil.subscribeOnIo(FlipboardManager.instance.flapClient.getBoards(section))).doOnNext { response: BoardsResponse ->
            val section = response.results.first()
            // Marking every current subsection selected makes the picker show the board's existing
            // topics as chosen.
            section.subsections.forEach { it.isSelected = true }
            boardTopics = section.subsections
            topicPicker.setTopics(section.subsections)
            rootTopicRemoteId = section.rootTopic?.remoteid
            originalTopics = section.subsections.toSet()
            selectedTopics = originalTopics
            version = section.version
        }
                .doOnUnsubscribe {
                    // This runs when the board request's subscription ends, so rootTopicRemoteId
                    // is whatever onNext set, or still null if no board arrived.
                    val customizeBoard = FlipboardManager.instance.flapClient.service.customizeBoard(rootTopicRemoteId)
                    // Each group in the response is emitted separately, so the steps below run
                    // once per group.
                    RxUtil.observeOnMain(RxUtil.subscribeOnIo(customizeBoard).flatMap { customizeBoardResponse: CustomizeBoardResponse ->
                        Observable.from(customizeBoardResponse.groups)
                    })
                            .doOnNext { topicGroup: TopicGroup ->
                                topicPicker.setTopics(topicGroup.subsections)

                                // The preselect flag is cleared once the groups stream completes,
                                // so suggested topics are auto-added only on the first successful
                                // load.
                                if (section.shouldPreselectTopics) {
                                    // Add the suggested topics to the current selection
                                    val preselectedTopics = topicGroup.subsections.filter { it.preselect }
                                    preselectedTopics.forEach { it.isSelected = true }
                                    // Set addition ignores topics already present, so a
                                    // preselected topic that was already on the board is not
                                    // counted twice.
                                    selectedTopics = selectedTopics + preselectedTopics
                                    // Selection flags were changed in place on the topics, so the
                                    // adapter must be told to redraw.
                                    topicPicker.topicsAdapter.notifyDataSetChanged()
                                }
                            }
                            .doOnCompleted { section.shouldPreselectTopics = false }
                            .subscribe(EmptySubscriber<TopicGroup>())
                }
                .subscribe(EmptySubscriber<BoardsResponse>())

        // A quasi-topic tap opens the search view instead of changing the selection.
        topicPicker.setOnSelectedTopicsChangedListener { currentSelectedTopics, topicInfo ->
            if (topicInfo.isQuasiTopic) {
                setSearchActive(true)
                topicPicker.hideAll()
            } else {
                // The picker hands over its whole selection map, so this replaces rather than
                // merges the set.
                selectedTopics = currentSelectedTopics.values.toSet()
            }
        }

        // Only gaining focus reacts; losing focus leaves the search state as it is.
        searchEditText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                setSearchActive(true)
                parentBottomSheet.expandSheet()
                topicPicker.hideAll()
            }
        }
        // Debounce means a search runs only after the text has been unchanged for 250 ms, so fast
        // typing sends one request.
        RxUtil.observeOnMain(RxTextView.textChanges(searchEditText).debounce(250L, TimeUnit.MILLISECONDS)).flatMap { searchText: CharSequence ->
            val searchString = searchText.toString().trim()
            // Whitespace-only text counts as empty after trim and triggers no search.
            if (searchString.isNotEmpty()) {
                // onErrorResumeNext turns a failed search into an empty result so the outer text
                // stream keeps running.
                RxUtil.observeOnMain(FlipboardManager.instance.flapClient.searchSections(searchString, "topic")).doOnNext { searchResponse: SectionSearchResponse ->
                    val searchResultItems = searchResponse.searchResultItems
                            .map {
                                val topic = TopicInfo()
                                topic.feedType = Section.FEED_TYPE_TOPIC
                                // The cast throws if a result's remoteid is not a String.
                                topic.remoteid = it.remoteid as String
                                topic.title = it.title
                                return@map topic
                            }
                    // Posting defers the picker update to a later pass of the view's message
                    // queue.
                    contentView.post { updateSearchResults(searchResultItems) }
                }.onErrorResumeNext(Observable.empty<SectionSearchResponse>())
            } else {
                // With the field focused, empty text keeps the picker hidden; otherwise the
                // original topic list comes back.
                if (searchEditText.isFocused) {
                    topicPicker.hideAll()
                } else {
                    topicPicker.showOriginalList()
                }
                Observable.empty<SectionSearchResponse>()
            }
        }.subscribe(EmptySubscriber<SectionSearchResponse>())

        // Clears the query first; the cleared text still reaches the debounced search stream,
        // where empty text emits nothing.
        backButton.setOnClickListener {
            searchEditText.setText("")
            setSearchActive(false)
            topicPicker.showOriginalList()
            contentView.requestFocus()
            DimensionUtils.hideSoftKeyboard(flipboardActivity)
        }

        doneButton.setOnClickListener {
            // An empty selection is refused with an error, so a board cannot be saved with no
            // topics.
            if (selectedTopics.isEmpty()) {
                DialogUtil.showError(flipboardActivity, flipboardActivity.getString(R.string.personalize_deselect_all_error_message))
            } else {
                // Example: original {A, B} and selected {B, C} give additions {C} and removals
                // {A}.
                val addSectionIds = selectedTopics.subtract(originalTopics)
                val removeSectionIds = originalTopics.subtract(selectedTopics)
                if (addSectionIds.isEmpty() && removeSectionIds.isEmpty()) {
                    parentBottomSheet.dismissSheet()
                } else {
                    // An empty side is sent as null rather than an empty list.
                    val addIds = if (addSectionIds.isNotEmpty()) { addSectionIds.map { it.remoteid } } else { null }
                    val removeIds = if (removeSectionIds.isNotEmpty()) { removeSectionIds.map { it.remoteid } } else { null }
                    doneButton.showLoading(flipboardActivity.getString(R.string.editing_magazine_progress_text))
                    // Disabling the button blocks a second update while this one is in flight.
                    doneButton.isEnabled = false
                    val boardResponse = FlipboardManager.instance.flapClient.service.updateBoardAddAndRemoveSections(
                            section.boardId,
                            addIds,
                            removeIds,
                            version)
                    // doOnUnsubscribe resets the button after either success or failure.
                    RxUtil.observeOnMain(RxUtil.subscribeOnIo(boardResponse)).doOnUnsubscribe {
                        doneButton.hideLoading()
                        doneButton.isEnabled = true
                    }.doOnNext { response: BoardsResponse ->
                        val magazine = response.results.firstOrNull()
                        // edited turns true only when the response includes a board; a response
                        // without one still completes and dismisses.
                        if (magazine != null) {
                            edited = true
                            boardTopics = magazine.subsections
                            trackEditUsage()
                        }
                    }.doOnCompleted {
                        // Success closes the sheet and asks for a refresh of the section's feed.
                        DialogUtil.showSuccess(flipboardActivity, flipboardActivity.getString(R.string.magazine_editing_updated_item_toast))
                        parentBottomSheet.dismissSheet()
                        FeedUpdater.updateFeed(section, false)
                    }.doOnError { _: Throwable ->
                        DialogUtil.showError(flipboardActivity, flipboardActivity.getString(R.string.please_try_again_later))
                    }.subscribe(EmptySubscriber<BoardsResponse>())
                }
            }
        }

        // Registered once per instance and removed on first dismissal, so it fires a single time.
        parentBottomSheet.addOnSheetDismissedListener(object : OnSheetDismissedListener {
            override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                notifyDismissed()
                DimensionUtils.hideSoftKeyboard(flipboardActivity)
                // If no save succeeded, the usage event is still sent here, with success 0.
                if (!edited) {
                    trackEditUsage()
                }
                bottomSheetLayout.removeOnSheetDismissedListener(this)
            }
        })
    }

    /**
     * Returns without changes when the picker has no list yet.
     */
    private fun updateSearchResults(searchResultItems: List<TopicInfo>) {
        val list = topicPicker.topicPickerList ?: return
        // Copied so that fillRow can consume items without touching the caller's list.
        val unprocessedItems = ArrayList(searchResultItems)
        // mark all selected results
        for (section in unprocessedItems.filter { list.selectedTopics.containsKey(it.remoteid) }) {
            section.isSelected = true
        }

        with (list) {
            searchResultRows.clear()
            // The loop ends only because fillRow takes items out of unprocessedItems; each pass
            // adds one row.
            while (unprocessedItems.isNotEmpty()) {
                val row = TopicPickerList.TopicRow()
                fillRow(row, unprocessedItems, 1)
                searchResultRows.add(row)
            }
            // Switching the display state makes the picker show searchResultRows instead of the
            // topic list.
            displayState = TopicPickerList.DisplayState.SEARCH_RESULTS
        }
    }

    /**
     * Called after a successful save, or on dismissal when nothing was saved, so each session
     * reports its outcome.
     */
    private fun trackEditUsage() {
        // target_id joins boardTopics' remote ids with commas; ids a and b give "a,b".
        with (UsageTracker2.event(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section)) {
            set(UsageEvent.CommonEventData.success, if (edited) 1 else 0)
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.personalize)
            set(UsageEvent.CommonEventData.method, method)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.target_id, boardTopics.map { it.remoteid }.joinToString(","))
            set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
            submit();
        }
    }

    /**
     * Exactly one of the back button and search icon is visible at a time.
     */
    private fun setSearchActive(isActive: Boolean) {
        backButton.visibility = if (isActive) View.VISIBLE else View.GONE
        searchIcon.visibility = if (isActive) View.GONE else View.VISIBLE
    }
}
