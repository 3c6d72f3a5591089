/*
 * Shows topics as a vertical list of rows, each holding up to four tappable tag views, and lets
 * the user toggle selection on them. The row data lives in a TopicPickerList that must be assigned
 * to topicPickerList, together with topicRowLayoutResId, before topics are set or rows are bound.
 * The adapter reads that list's rows property for item counts, view types and content. Taps flip a
 * topic's entry in the list's selectedTopics map and report the whole map to
 * onSelectedTopicsChangedListener. showOriginalList and hideAll switch the list's display state,
 * whose setter makes the adapter redraw everything.
 */
package flipboard.gui.board

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import flipboard.gui.FLTextView
import flipboard.gui.TopicTagView
import flipboard.model.TopicInfo
import flipboard.res.R

class TopicPickerCloud : RecyclerView {
    /**
     * Casts the current adapter, so it throws if a different adapter is set after construction.
     */
    val topicsAdapter: TopicRowAdapter get() = adapter as TopicRowAdapter
    /**
     * Kept here rather than passed to the base class, so dispatchTouchEvent can call it for every
     * event without letting it consume the event.
     */
    private var onTouchListener: OnTouchListener? = null
    var onSelectedTopicsChangedListener: OnSelectedTopicsChangedListener? = null
    var topicPickerList: TopicPickerList? = null
    var topicRowLayoutResId: Int = 0
    /**
     * Remote ids of every topic bound to a tag view so far. Because it is a set, rebinding the
     * same topic keeps a single entry, and nothing in this class ever clears it.
     */
    val shownTopicsSet: MutableSet<String> = HashSet()


    interface OnSelectedTopicsChangedListener {
        fun onSelectedTopicsChanged(selectedTopics: Map<String, TopicInfo>, topic: TopicInfo)
    }

    /**
     * All three constructors do the same setup: fixed size, a vertical linear layout, no
     * overscroll effect, and a fresh TopicRowAdapter.
     */
    constructor(context: Context) : super(context) {
        this.setHasFixedSize(true)
        this.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        this.overScrollMode = View.OVER_SCROLL_NEVER
        adapter = TopicRowAdapter()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.setHasFixedSize(true)
        this.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        this.overScrollMode = View.OVER_SCROLL_NEVER
        adapter = TopicRowAdapter()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        this.setHasFixedSize(true)
        this.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        this.overScrollMode = View.OVER_SCROLL_NEVER
        adapter = TopicRowAdapter()
    }

    /**
     * Drops topics whose title is null or blank before handing them to the list. It returns null
     * and does nothing while topicPickerList is unset.
     */
    fun setTopics(topics: List<TopicInfo>): Unit? =
        topicPickerList?.addTopics(topics.filter { !(it.title.isNullOrBlank()) })

    // Merges topics picked from search results back into the original list and shows it again
    fun showOriginalList(): Unit? = topicPickerList?.run {
        // With no search picks, only the search rows are cleared and the state is switched, and
        // the original rows are left as they are.
        if (searchResultTopics.isNotEmpty()) {
            searchResultTopics.forEach {
                addedRemoteIds.add(it.remoteid)
                // Removes only the first entry in allTopics with the same remote id, so a picked
                // topic is not listed twice once it is put at the front. Picks without a remote id
                // are added as they are.
                it.remoteid?.let { rid ->
                    allTopics.iterator().let {
                        while (it.hasNext()) {
                            if (rid == it.next().remoteid) {
                                it.remove()
                                return@let
                            }
                        }
                    }
                }

            }
            // Picked topics go first, in the order they were picked. All rows are then rebuilt,
            // because inserting at the front shifts the contents of every row.
            allTopics.addAll(0, searchResultTopics)
            topicRows.clear()
            displayRows.clear()
            // fillRow consumes this copy, so allTopics itself stays intact, and each pass builds
            // one row of at most four topics.
            with(ArrayList<TopicInfo>(allTopics)) {
                while (isNotEmpty()) {
                    val r = TopicPickerList.TopicRow()
                    fillRow(r, this, 4)
                    topicRows.add(r)
                    displayRows.add(r)
                }
            }
            searchResultTopics.clear()
        }
        searchResultRows.clear()
        // The setter calls notifyDataSetChanged, so this must run after the rows are rebuilt.
        displayState = TopicPickerList.DisplayState.ORIGINAL_LIST
    }

    fun hideAll(): Unit? = topicPickerList?.run {
        displayState = TopicPickerList.DisplayState.HIDE_ALL
    }

    override fun setOnTouchListener(l: OnTouchListener) {
        onTouchListener = l
    }

    /**
     * The stored listener sees every event first, but its return value is ignored and dispatch
     * always continues to the base class.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        onTouchListener?.onTouch(this, ev)
        return super.dispatchTouchEvent(ev)
    }

    inner class TopicRowHolder(itemView: View, onClickListener: OnClickListener) : RecyclerView.ViewHolder(itemView) {
        /**
         * The row layout must contain these four ids. They are looked up once per holder and
         * reused on every bind.
         */
        private val topicTagViewsDelegate = listOf(R.id.topic_1, R.id.topic_2, R.id.topic_3, R.id.topic_4).map { itemView.findViewById<TopicTagView>(it) }
        internal val topicTagViews: List<TopicTagView>
            get() = topicTagViewsDelegate

        init {
            // Every tag view shares the adapter's single click listener, which reads the TopicInfo
            // stored in the view's tag during binding.
            topicTagViews.forEach { it.setOnClickListener(onClickListener); it.isTouchScalingEnabled = true }
        }
    }

    inner class HeaderRowHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val headerRowTextView: FLTextView = itemView.findViewById(R.id.board_related_topic_row_header)
    }

    inner class TopicRowAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemViewType(position: Int): Int {
            return topicPickerList?.rows?.get(position)?.viewType ?: 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Rows whose viewType equals rowTypes.topicType (1), which is what HeaderRow reports,
            // get the header layout. Every other value, including TopicRow's 0, gets
            // topicRowLayoutResId.
            if (viewType == TopicPickerList.Row.rowTypes.topicType) {
                return HeaderRowHolder(LayoutInflater.from(parent.context).inflate(R.layout.board_related_topic_row_header, parent, false))
            } else {
                return TopicRowHolder(LayoutInflater.from(parent.context).inflate(topicRowLayoutResId, parent, false), onClickListener)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (topicPickerList == null) {
                return
            }
            val viewType = getItemViewType(position)
            if (viewType == TopicPickerList.Row.rowTypes.topicType) {
                with(holder as HeaderRowHolder) {
                    val headerRow = topicPickerList!!.rows[position] as TopicPickerList.HeaderRow
                    this.headerRowTextView.text = headerRow.headerText
                }
            } else {
                with(holder as TopicRowHolder) {
                    val topicRow = topicPickerList!!.rows[position] as TopicPickerList.TopicRow
                    val topics = topicRow.topics
                    var nextColumn = 0
                    // Column i shows topics[i]. With two topics, for example, the third and fourth
                    // views are set to GONE, and a later bind of a fuller row makes them VISIBLE
                    // again.
                    topicTagViews.forEach topicTagView@{
                        val column = nextColumn++
                        if (column >= topics.size) {
                            it.visibility = View.GONE
                            return@topicTagView
                        }
                        val topic = topics[column]
                        shownTopicsSet.add(topic.remoteid)
                        // onClick casts this tag back to TopicInfo.
                        it.tag = topic
                        topic.title.apply {
                            it.topicText = this
                        }
                        // Holders are recycled, so selection and visibility are set on every bind,
                        // not only when they change.
                        it.isSelected = topic.isSelected
                        it.visibility = View.VISIBLE
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return topicPickerList?.rows?.size ?: 0
        }

        private val onClickListener = object : OnClickListener {
            override fun onClick(v: View) {
                val topicPickerList = topicPickerList ?: return

                val input = v.tag as TopicInfo
                // Quasi topics are never selected and leave selectedTopics untouched, yet the
                // listener below is still called for them with isSelected false.
                val isSelectNotRemove =
                if (!input.isQuasiTopic) {
                    if (topicPickerList.selectedTopics.containsKey(input.remoteid)) {
                        topicPickerList.selectedTopics.remove(input.remoteid)
                        // Picks made while search results are shown are also tracked in
                        // searchResultTopics, which showOriginalList later moves to the top of the
                        // original list. Deselecting a topic there stops tracking it.
                        if(topicPickerList.displayState == TopicPickerList.DisplayState.SEARCH_RESULTS)
                            topicPickerList.searchResultTopics.remove(input)
                        false
                    } else {
                        topicPickerList.selectedTopics.put(input.remoteid, input)
                        if(topicPickerList.displayState == TopicPickerList.DisplayState.SEARCH_RESULTS)
                            topicPickerList.searchResultTopics.add(input)
                        true
                    }
                }
                else
                    false
                input.isSelected = isSelectNotRemove
                // The listener receives the live selectedTopics map, not a copy.
                onSelectedTopicsChangedListener?.onSelectedTopicsChanged(topicPickerList.selectedTopics, input)
                v.isSelected = input.isSelected
            }
        }

    }
}
