/*
 * Holds the topic data behind TopicPickerCloud and packs topics into rows of at most four whose
 * measured widths fit the available width. addTopics appends to allTopics, tops up the last row,
 * adds new rows and tells the adapter what changed. The display state decides whether rows exposes
 * the original rows, the search rows or nothing. Widths come from one off-screen tag view and are
 * cached per title.
 */
package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.gui.MeasuringLayout
import flipboard.gui.TopicTagView
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager

class TopicPickerList(private val adapter: TopicPickerCloud.TopicRowAdapter, width: Int, parentLayoutId: Int, topicViewLayoutId: Int) {
    enum class DisplayState {
        ORIGINAL_LIST, SEARCH_RESULTS, HIDE_ALL
    }


    val allTopics = ArrayList<TopicInfo>()
    val selectedTopics = HashMap<String, TopicInfo>()
    val displayRows: MutableList<Row> = ArrayList()
    val topicRows = ArrayList<TopicRow>()
    /**
     * Measured width per title, so equal titles are measured only once.
     */
    private val titleWidths = HashMap<String, Int>()
    private val rowWidth: Int


    private val measureView: TopicTagView

    val searchResultRows = ArrayList<Row>()
    val searchResultTopics = ArrayList<TopicInfo>()
    val addedRemoteIds = HashSet<String>()
    var displayState: DisplayState = DisplayState.ORIGINAL_LIST
        /**
         * Only code in the same module can change the state, and every change redraws the whole
         * adapter.
         */
        internal set(state) {
            field = state
            adapter.notifyDataSetChanged()
        }

    interface Row {
        companion object rowTypes {
            val headerType = 0
            val topicType = 1
        }

        val viewType: Int
    }

    class TopicRow : Row {

        override val viewType: Int
            get() = Row.rowTypes.headerType


        val topics: MutableList<TopicInfo> = ArrayList(4)
        var width: Int = 0
    }

    class HeaderRow : Row {
        override val viewType: Int
            get() = Row.rowTypes.topicType

        var headerText: String? = null
    }


    /**
     * A width of 1080 with 24 px padding on each side gives a rowWidth of 1032. The parent layout
     * is inflated only for its padding and layout params, and measureView is never attached to it.
     */
    init {
        with(LayoutInflater.from(FlipboardManager.instance.appContext)) {
            val parentLayout = inflate(parentLayoutId, null) as ViewGroup
            measureView = this.inflate(topicViewLayoutId, parentLayout, false) as TopicTagView
            rowWidth = width - parentLayout.paddingLeft - parentLayout.paddingRight
        }
    }

    val rows: List<Row>
        get() {
            return when (displayState) {
                DisplayState.ORIGINAL_LIST -> displayRows
                DisplayState.SEARCH_RESULTS -> searchResultRows
                // Returns a new empty list each time, so the adapter sees zero items.
                DisplayState.HIDE_ALL -> ArrayList()
            }
        }

    fun addTopics(topics: List<TopicInfo>) {
        // Topics whose remote id is already in allTopics are skipped, but duplicates within the
        // same call are kept.
        val newTopics = topics.filterNot { allTopics.any { existing -> existing.remoteid == it.remoteid } }.toMutableList()
        allTopics.addAll(newTopics)
        newTopics.filter { it.isSelected }.forEach {
            selectedTopics.put(it.remoteid, it)
        }

        val lastRow = if (topicRows.isEmpty()) null else topicRows[topicRows.size - 1]
        if (lastRow != null) {
            // The last row is topped up first. fillRow removes what it takes, so the loop below
            // only sees the leftovers.
            if (fillRow(lastRow, newTopics, 4) && displayState == DisplayState.ORIGINAL_LIST) {
                adapter.notifyItemChanged(indexOfRow(lastRow))
            }
        }
        var displayRowCount = 0
        var firstDisplayRowIndex = displayRows.size
        // A new row starts at width 0, so its first topic either fits or is dropped as too wide.
        // Every pass therefore shrinks newTopics, and the loop ends.
        while (newTopics.isNotEmpty()) {
            val r = TopicRow()
            fillRow(r, newTopics, 4)
            topicRows.add(r)
            displayRows.add(r)
            displayRowCount++
        }
        if (displayState == DisplayState.ORIGINAL_LIST) {
            adapter.notifyItemRangeInserted(firstDisplayRowIndex, displayRowCount)
        }
    }

    // Moves topics that fit into the row out of the list; topics wider than a whole row are dropped
    internal fun fillRow(row: TopicRow, topics: MutableList<TopicInfo>, maxColumns: Int): Boolean {
        var filledAny = false
        val skippedTopics = ArrayList<TopicInfo>()
        for (t in topics) {
            val titleWidth = titleWidths[t.title] ?: let {
                measureView.topicText = t.title
                measureView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                val measuredWidth = MeasuringLayout.measureWidth(measureView)
                titleWidths[t.title] = measuredWidth
                measuredWidth
            }
            // A title wider than the row is removed even when the row is already full, because
            // this check runs before the column check.
            if (titleWidth > rowWidth) {
                skippedTopics.add(t)
                continue
            }
            val totalWidth = row.width + titleWidth
            // With rowWidth 1000 and widths 300, 400, 350, the row takes 300 and 400 (total 700).
            // Adding 350 would make 1050, so the loop stops and 350 and everything after it stay
            // in the list.
            if (row.topics.size >= maxColumns || totalWidth > rowWidth) {
                break
            }
            skippedTopics.add(t)
            row.topics.add(t)
            row.width = totalWidth
            filledAny = true
        }
        topics.removeAll(skippedTopics)
        // True when at least one topic was placed in the row.
        return filledAny
    }

    private fun indexOfRow(row: Row): Int {
        // Compares by identity, scanning from the end, and returns -1 when the row is not among
        // the displayed rows.
        for (i in displayRows.indices.reversed()) {
            if (displayRows[i] === row) {
                return i
            }
        }
        return -1
    }

}
