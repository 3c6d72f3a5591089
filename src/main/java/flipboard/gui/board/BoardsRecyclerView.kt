package flipboard.gui.board

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.model.TopicInfo

/**
 * The list of the board creator page: the user's own boards that are not on home, then the topics
 * a board can be created from. A tap hands the entry to [onTopicClickListener].
 */
class BoardsRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    /**
     * One of the user's custom boards, listed so it can be put back on home and customized.
     */
    class CustomBoardInfo(remoteid: String, title: String?) : TopicInfo() {
        init {
            this.remoteid = remoteid
            this.title = title
        }
    }

    var onTopicClickListener: ((TopicInfo) -> Unit)? = null
    private val topics = ArrayList<TopicInfo>()

    init {
        layoutManager = LinearLayoutManager(context)
        adapter = TopicsAdapter()
    }

    /** Custom boards come first, in the given order. */
    fun setTopics(customBoards: List<CustomBoardInfo>, suggestedTopics: List<TopicInfo>) {
        topics.clear()
        topics.addAll(customBoards)
        topics.addAll(suggestedTopics.filter { !it.title.isNullOrBlank() })
        adapter?.notifyDataSetChanged()
    }

    private inner class TopicHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.board_page_topic_item, parent, false)) {
        private val titleView: TextView = itemView.findViewById(R.id.board_page_topic_title)
        private val boardIcon: View = itemView.findViewById(R.id.board_page_topic_board_icon)
        private var topic: TopicInfo? = null

        init {
            itemView.setOnClickListener {
                topic?.let { onTopicClickListener?.invoke(it) }
            }
        }

        fun bind(topic: TopicInfo) {
            this.topic = topic
            titleView.text = topic.title
            boardIcon.visibility = if (topic is CustomBoardInfo) View.VISIBLE else View.GONE
        }
    }

    private inner class TopicsAdapter : RecyclerView.Adapter<TopicHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TopicHolder(parent)

        override fun onBindViewHolder(holder: TopicHolder, position: Int) = holder.bind(topics[position])

        override fun getItemCount() = topics.size
    }
}
