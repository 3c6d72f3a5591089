package flipboard.gui.section

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section
import flipboard.util.ImageLoader
import flipboard.util.ViewUtil

/**
 * The row of stories similar to a round-up's item: a picture and a title each; a tap opens the
 * story. While the round-up's page is the current one, stories that come into view count as seen.
 */
class SimilarItemsAdapter(private val context: Context, private val section: Section, private val items: List<FeedItem>,
                          private val usageTracker: SectionUsageTracker?) : RecyclerView.Adapter<SimilarItemsAdapter.ViewHolder>() {

    var isActive: Boolean = false

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: FLMediaView = view.findViewById(R.id.similar_item_image)
        val titleView: TextView = view.findViewById(R.id.similar_item_title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_similar, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.titleView.text = item.title
        val image = item.availableImage
        if (image != null) {
            holder.imageView.visibility = View.VISIBLE
            ImageLoader.with(context).load(image).into(holder.imageView)
        } else {
            holder.imageView.visibility = View.GONE
        }
        holder.itemView.setOnClickListener { view ->
            item.toValidItem()?.let { validItem ->
                openItem(validItem, section, 0, ViewUtil.getActivity(view), false, view, NAV_FROM)
            }
        }
        // The round-up's own item is position 0, so similar stories count from 1.
        if (isActive) {
            usageTracker?.trackView(section, item, position + 1)
        }
    }

    override fun getItemCount(): Int = items.size

    companion object {
        private const val NAV_FROM = "similar_items"
    }
}
