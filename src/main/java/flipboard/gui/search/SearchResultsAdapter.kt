/*
 * Renders a flat list of search result rows in a RecyclerView, where each ResultItem reports its
 * own view type. onCreateViewHolder maps that type to one of several holder classes, and
 * onBindViewHolder casts the item to the matching subclass to fill the views. Most holders keep
 * their bound item and hand clicks to the lambdas passed to the constructor; story rows open their
 * item directly. The list is replaced by setItems, extended by appendItems, or spliced by
 * insertItemsAt, which swaps one row for its expanded results. Binding a story row in the last
 * position posts reachEndOfList so the caller can load more.
 */
package flipboard.gui.search

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLBusyView
import flipboard.gui.FLMediaView
import flipboard.gui.TopicTagView
import flipboard.gui.UsernameTextView
import flipboard.gui.section.FeedItemTitles
import flipboard.gui.section.openItem
import flipboard.model.FeedItem
import flipboard.model.SearchResultItem
import flipboard.model.toValidItem
import flipboard.service.Section
import flipboard.toolbox.ColorParser
import flipboard.toolbox.Format
import flipboard.toolbox.RxUtil
import flipboard.util.ImageManager
import flipboard.util.ViewUtil

/**
 * Callback arguments: seeMoreSearch gets query, category and adapter position; seeMoreSocial gets
 * category and adapter position; onItemClicked gets the position saved at bind time plus the
 * result item; seeMoreNavigate gets the row's target.
 */
class SearchResultsAdapter internal constructor(private val seeMoreSearch: (String, String, Int) -> Unit, private val seeMoreNavigate: (String) -> Unit, private val seeMoreSocial: (String, Int) -> Unit, private val onItemClicked: (Int, SearchResultItem) -> Unit,
                                                private val onSocialMoreItemClicked: (String) -> Unit, private val reachEndOfList: () -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The only data source for every count, type and bind. It is never changed in place: each
     * update assigns a new list or the caller's list, then sends the matching notify call.
     */
    private var items: List<ResultItem> = emptyList()

    /**
     * The click listener is attached once, in init. It reads item and position only when a click
     * happens, so a recycled holder reports whatever the last bind stored. Before the first bind,
     * item is null and clicks do nothing.
     */
    private inner class TopicTagViewHolder internal constructor(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_topic_item, parent, false)) {
        val topicTagView: TopicTagView = itemView.findViewById<View>(R.id.search_result_topic_tag) as TopicTagView
        private var item: SearchResultItem? = null
        // Position as of the last onBindViewHolder, not the live adapterPosition.
        private var position: Int = 0

        init {
            itemView.setOnClickListener {
                val item = item
                if (item != null) {
                    onItemClicked(position, item)
                }
            }
        }

        fun setBoundPosition(position: Int) {
            this.position = position
        }

        fun setItem(item: SearchResultItem) {
            this.item = item
        }
    }

    /**
     * Uses the same pattern as TopicTagViewHolder: bind stores the item and position, and a click
     * forwards them to onItemClicked.
     */
    private inner class MagazineViewHolder internal constructor(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_magazine_item, parent, false)) {
        val imageView: FLMediaView = itemView.findViewById<View>(R.id.search_result_magazine_image_view) as FLMediaView
        val titleView: TextView = itemView.findViewById<View>(R.id.search_result_magazine_title_text) as TextView
        val authorView: TextView = itemView.findViewById<View>(R.id.search_result_magazine_author_text) as TextView
        val metricsView: TextView = itemView.findViewById<View>(R.id.search_result_magazine_metrics_text) as TextView
        private var item: SearchResultItem? = null
        private var position: Int = 0

        init {
            itemView.setOnClickListener {
                val item = item
                if (item != null) {
                    onItemClicked(position, item)
                }
            }
        }

        fun setBoundPosition(position: Int) {
            this.position = position
        }

        fun setItem(item: SearchResultItem) {
            this.item = item
        }
    }

    /**
     * Unlike the other holders, its item and section are public vars that onBindViewHolder assigns
     * directly. A click opens the item only when both are set, passing the literal "main_search"
     * and the row view to openItem.
     */
    inner class StoryViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_story_item, parent, false)) {
        val imageView: FLMediaView = itemView.findViewById<View>(R.id.search_result_story_image_view) as FLMediaView
        val titleView: TextView = itemView.findViewById<View>(R.id.search_result_story_title_text) as TextView
        val attributionView: TextView = itemView.findViewById<View>(R.id.search_result_story_attribution_text) as TextView
        var item: FeedItem? = null
        var section: Section? = null

        init {
            itemView.setOnClickListener {
                val item = item?.toValidItem()
                val section = section
                if (item != null && section != null) {
                    openItem(item, section, 0, ViewUtil.getActivity(itemView), false, itemView, "main_search")
                }
            }
        }
    }

    /**
     * All setup happens at inflation: the spinner's indeterminate drawable is tinted with
     * brand_red and the spinner is forced visible. Nothing is done at bind time.
     */
    private class LoadingViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_loading_view, parent, false)) {
        init {
            val view = itemView.findViewById<FLBusyView>(R.id.search_result_loading_spinner)
            view.indeterminateDrawable.setColorFilter(ColorParser.createColorFilter(parent.context, R.color.brand_red))
            view.visibility = View.VISIBLE
        }
    }

    private class NoResultsViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_no_results_item, parent, false))

    /**
     * Not an inner class because it needs no adapter callbacks; bind only sets its title and
     * separator.
     */
    private class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_header_item, parent, false)) {
        val titleView: TextView = itemView.findViewById<View>(R.id.search_result_header_title) as TextView
        val separatorView: View = itemView.findViewById(R.id.search_result_header_separator)
    }

    /**
     * Stores the whole GeneralResultItem but reports only its wrapped searchResultItem on click.
     */
    private inner class GeneralViewHolder internal constructor(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_general_item, parent, false)) {
        val imageView: FLMediaView = itemView.findViewById<View>(R.id.search_result_general_image_view) as FLMediaView
        val titleView: UsernameTextView = itemView.findViewById<View>(R.id.search_result_general_title_text) as UsernameTextView
        val subtitleView: TextView = itemView.findViewById<View>(R.id.search_result_general_subtitle_text) as TextView
        private var item: GeneralResultItem? = null
        private var position: Int = 0

        init {
            itemView.setOnClickListener {
                val item = item
                if (item != null) {
                    onItemClicked(position, item.searchResultItem)
                }
            }
        }

        fun setBoundPosition(position: Int) {
            this.position = position
        }

        fun setItem(item: GeneralResultItem) {
            this.item = item
        }
    }

    private class FetchingViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_fetching_item, parent, false))

    /**
     * The click reads adapterPosition, the holder's position at click time, rather than the
     * position saved at bind.
     */
    private inner class MoreViewHolder internal constructor(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_more_item, parent, false)) {
        val textView: TextView = itemView.findViewById<View>(R.id.search_result_more_item_text) as TextView
        private var moreItem: MoreResultItem? = null
        private var position: Int = 0

        init {
            itemView.setOnClickListener {
                val moreItem = moreItem
                if (moreItem != null) {
                    // Social rows call seeMoreSocial and then, only if relatedItem is present,
                    // onSocialMoreItemClicked. Other rows call seeMoreSearch with the item's query
                    // and category.
                    if (moreItem.isSocial) {
                        seeMoreSocial(moreItem.category, adapterPosition)
                        val relatedItem = moreItem.relatedItem
                        if (relatedItem != null) {
                            onSocialMoreItemClicked(relatedItem)
                        }
                    } else {
                        seeMoreSearch(moreItem.searchQuery, moreItem.category, adapterPosition)
                    }
                }
            }
        }

        fun setBoundPosition(position: Int) {
            this.position = position
        }

        fun setMoreItem(moreItem: MoreResultItem) {
            this.moreItem = moreItem
        }
    }

    /**
     * Inflates the same layout as MoreViewHolder; only the click differs, passing the item's
     * target to seeMoreNavigate.
     */
    private inner class MoreNavigateViewHolder internal constructor(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_more_item, parent, false)) {
        val textView: TextView = itemView.findViewById<View>(R.id.search_result_more_item_text) as TextView
        private var moreItem: MoreNavigateResultItem? = null

        init {
            itemView.setOnClickListener {
                val moreItem = moreItem
                if (moreItem != null) {
                    seeMoreNavigate(moreItem.target)
                }
            }
        }

        fun setMoreItem(moreItem: MoreNavigateResultItem) {
            this.moreItem = moreItem
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Each item decides its own holder type, so every view type an item reports must match the
     * item class that onBindViewHolder casts for that holder.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].viewType
    }

    // View type values as reported by the result items
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any type not listed here gets a GeneralViewHolder, and binding then casts the item to
        // GeneralResultItem; an item of any other class fails that cast.
        return when (viewType) {
            ResultItem.TYPE_MORE -> MoreViewHolder(parent)
            ResultItem.TYPE_MORE_NAVIGATE -> MoreNavigateViewHolder(parent)
            ResultItem.TYPE_HEADER -> HeaderViewHolder(parent)
            ResultItem.TYPE_TOPIC -> TopicTagViewHolder(parent)
            ResultItem.TYPE_MAGAZINE -> MagazineViewHolder(parent)
            ResultItem.TYPE_NO_RESULTS -> NoResultsViewHolder(parent)
            ResultItem.TYPE_LOADING -> LoadingViewHolder(parent)
            ResultItem.TYPE_STORY -> StoryViewHolder(parent)
            ResultItem.TYPE_FETCHING -> FetchingViewHolder(parent)
            else -> GeneralViewHolder(parent)
        }
    }

    /**
     * The holder class picks the branch, and each branch casts the item to its matching subclass.
     * NoResults, Loading and Fetching holders match no branch, so binding leaves them as inflated.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        if (holder is HeaderViewHolder) {
            val headerItem = item as HeaderResultItem
            // Kotlin's uppercase() is locale-invariant, so headers come out the same on every
            // device.
            holder.titleView.text = headerItem.title.uppercase()
            holder.separatorView.visibility = if (headerItem.showSeparator) View.VISIBLE else View.GONE
        } else if (holder is MoreViewHolder) {
            val moreItem = item as MoreResultItem
            holder.setMoreItem(moreItem)
            holder.setBoundPosition(position)
            // Social rows show their title as is. Other rows put the title into the
            // see_all_search_results format string.
            val more = if (moreItem.isSocial)
                moreItem.title
            else
                Format.format(holder.itemView.context.resources.getString(R.string.see_all_search_results),
                        moreItem.title)
            holder.textView.text = more
        } else if (holder is MoreNavigateViewHolder) {
            val moreItem = item as MoreNavigateResultItem
            holder.setMoreItem(moreItem)
            val more = Format.format(holder.itemView.context.resources.getString(R.string.see_all_search_results),
                    moreItem.title)
            holder.textView.text = more
        } else if (holder is TopicTagViewHolder) {
            val topicTagItem = item as TopicTagResultItem
            val topicItem = topicTagItem.item
            holder.setItem(topicItem)
            holder.setBoundPosition(position)
            holder.topicTagView.topicText = topicItem.title
        } else if (holder is MagazineViewHolder) {
            val magazineItem = item as MagazineResultItem
            val magazineSearchResultItem = magazineItem.item
            holder.setItem(magazineSearchResultItem)
            holder.setBoundPosition(position)
            ImageManager.with(holder.itemView.context).placeholder(R.drawable.light_gray_box)
                    .load(magazineSearchResultItem.imageURL).into(holder.imageView)
            holder.titleView.text = magazineSearchResultItem.title
            val author = magazineSearchResultItem.magazineAuthor
            // A byline is built only for a non-null, non-empty author; otherwise null is passed to
            // RxUtil.setText.
            val byline = if (!author.isNullOrEmpty())
                Format.format(
                        holder.itemView.context.getString(R.string.toc_magazine_byline),
                        author)
            else
                null
            RxUtil.setText(holder.authorView, byline)
            RxUtil.setText(holder.metricsView, magazineSearchResultItem.metricsDisplay)
        } else if (holder is StoryViewHolder) {
            val storyItem = item as StoryResultItem
            holder.section = storyItem.section
            val feedItem = storyItem.feedItem
            holder.titleView.text = feedItem.title
            ImageManager.with(holder.itemView.context).load(feedItem.getImageUrl()).into(holder.imageView)
            holder.item = feedItem
            val tint = RxUtil.getColor(holder.itemView.context, R.color.gray_medium)
            // Reads holder.section and holder.item, so the two assignments above must come first.
            val attribution = FeedItemTitles.getAttribution(holder.itemView.context, holder.section, holder.item, tint, true, false, false)
            RxUtil.setText(holder.attributionView, attribution)

            // Only a story row can trigger paging, and only when it sits in the last position. A
            // loading or other row at the end does nothing. post delays the callback until after
            // the current bind, and it fires again each time that row is re-bound.
            if (position == items.size - 1) {
                holder.itemView.post { reachEndOfList() }
            }
        } else if (holder is GeneralViewHolder) {
            val generalItem = item as GeneralResultItem
            holder.setItem(generalItem)
            holder.setBoundPosition(position)
            val searchResultItem = generalItem.searchResultItem
            // Favicons use the small icon size; other images use the search-result size. Width and
            // height are both set, so the image view is always square.
            val imageSizeDimen = if (searchResultItem.isFavicon) R.dimen.small_icon_size else R.dimen.search_result_item_image_size
            val imageSize = holder.itemView.context.resources.getDimensionPixelSize(imageSizeDimen)
            val lp = holder.imageView.layoutParams
            lp.width = imageSize
            lp.height = imageSize
            holder.imageView.layoutParams = lp
            // Both branches set an image, so a recycled holder never shows the previous row's
            // picture. A null URL shows the profile icon directly; otherwise the image is
            // circle-cropped, with the same icon as a placeholder.
            if (searchResultItem.imageURL != null) {
                ImageManager.with(holder.itemView.context)
                        .circleCrop()
                        .placeholder(R.drawable.icon_profile_down)
                        .load(searchResultItem.imageURL).into(holder.imageView)
            } else {
                holder.imageView.setImageResource(R.drawable.icon_profile_down)
            }
            holder.titleView.text = searchResultItem.title
            holder.titleView.setVerifiedType(searchResultItem.verifiedType)
            RxUtil.setText(holder.subtitleView, searchResultItem.description)
        }
    }

    /**
     * Replaces the single row at `at` with moreItems and returns the new list. Example: items [H,
     * A, B, More, C] with at=3 and moreItems [D, E] give take(3)=[H, A, B], then D and E, then
     * takeLast(5-4=1)=[C], so the result is [H, A, B, D, E, C]. `at` must be a valid index: at ==
     * size throws, because takeLast gets -1.
     */
    fun insertItemsAt(moreItems: List<ResultItem>, at: Int): List<ResultItem> {
        val newItemsList = ArrayList<ResultItem>()
        newItemsList.addAll(this.items.take(at))
        newItemsList.addAll(moreItems)
        // itemCount still reads the old list, because items is reassigned only on the next line.
        newItemsList.addAll(this.items.takeLast(itemCount - (at + 1)))
        this.items = newItemsList

        // Removal and insertion are reported at the same index, one row out and moreItems.size
        // rows in, which matches the splice above.
        notifyItemRangeRemoved(at, 1) // removing the See All item
        notifyItemRangeInserted(at, moreItems.size) // adding the new items

        return this.items
    }

    /**
     * Keeps the caller's list reference rather than copying it. notifyDataSetChanged rebinds every
     * row without item animations.
     */
    fun setItems(resultItems: List<ResultItem>) {
        this.items = resultItems
        notifyDataSetChanged()
    }

    /**
     * Appends new list of search result items to the adapter
     */
    fun appendItems(addedItems: List<ResultItem>): List<ResultItem> {
        // Taken before the swap, so the new rows start here. Example: with 10 rows and 3 added,
        // rows 10 to 12 are reported inserted. An empty addedItems reports a count of 0.
        val prevSize = itemCount
        val newItemsList = ArrayList<ResultItem>()
        newItemsList.addAll(this.items)
        newItemsList.addAll(addedItems)
        this.items = newItemsList
        notifyItemRangeInserted(prevSize, addedItems.size)
        return this.items
    }
}
