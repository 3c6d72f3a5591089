/*
 * Feeds a RecyclerView with a curated package's rows. Callers fill items, and each row's viewType
 * picks a holder and layout in onCreateViewHolder. onBindViewHolder hands the row to that holder's
 * bind and asks the action handler for more rows as binding nears the end. The companion's
 * createItem turns feed items into rows, and getVisibleItems uses the shared layout manager to
 * report which rows are on screen.
 */
package flipboard.curatedpackage

import flipboard.curatedpackage.SectionFeedController.FeedActionHandler
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.core.R
import flipboard.model.CustomizationsRenderHints
import flipboard.model.FranchiseItem
import flipboard.model.PostItem
import flipboard.model.SectionCoverItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.toolbox.ImageLoadSpec
import flipboard.util.ErrorReporter

class PackageAdapter(
        private val layoutManager: LinearLayoutManager,
        private val actionHandler: FeedActionHandler
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Passed to every PostItemViewHolder this adapter creates, so all post rows share this one
     * instance.
     */
    private val mediaViewReusePile = ImageLoadSpec(20)

    /**
     * Public and mutable. Nothing in this class calls a notify method, so callers that change the
     * list must notify the adapter themselves.
     */
    val items = mutableListOf<PackageItem>()

    override fun getItemViewType(position: Int) = items[position].viewType

    override fun getItemCount() = items.size

    /**
     * Types 0 to 3 each map to one holder. Types 4 to 6 are section rows and 7 to 9 are post rows,
     * in small, medium and large layouts. Type 10 is a small status row, and any other value
     * throws IllegalArgumentException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        0 -> PackageHeaderViewHolder(parent, actionHandler)
        1 -> ActionsViewHolder(parent, actionHandler)
        2 -> GroupHeaderViewHolder(parent)
        3 -> IntroViewHolder(parent, actionHandler)

        4, 5, 6 -> {
            val layoutRes = when (viewType) {
                4 -> R.layout.package_item_section_small
                5 -> R.layout.package_item_section_medium
                6 -> R.layout.package_item_section_large
                else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${SectionItemViewHolder::class.java.simpleName}!")
            }
            SectionItemViewHolder(LayoutInflater.from(parent.context)
                    .inflate(layoutRes, parent, false), actionHandler)
        }

        7, 8, 9 -> {
            val layoutRes = when (viewType) {
                7 -> R.layout.package_item_post_small
                8 -> R.layout.package_item_post_medium
                9 -> R.layout.package_item_post_large
                else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${PostItemViewHolder::class.java.simpleName}!")
            }
            PostItemViewHolder(LayoutInflater.from(parent.context)
                    .inflate(layoutRes, parent, false), actionHandler, mediaViewReusePile)
        }

        10 -> {
            val layoutRes = R.layout.package_item_status_small
            StatusViewHolder(LayoutInflater.from(parent.context)
                    .inflate(layoutRes, parent, false), actionHandler)
        }

        else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
    }

    /**
     * Each holder's bind casts the row to its own type, so a row's viewType must match the holder
     * created for it.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as PackageViewHolder).bind(items[position])

        // Notify the handler once binding gets within 5 items of the end of the list.
        if (position + 5 >= itemCount - 1) {
            // Fires on every bind that meets the check, not just once. With 20 rows, binding
            // position 14 gives 19 >= 19 and triggers it, but position 13 does not. With 6 or
            // fewer rows, every bind triggers it.
            actionHandler.onLoadMore()
        }
    }

    /**
     * Returns a view backed by items, not a copy. For example, with 10 rows and positions 3 to 6
     * visible, subList(3, 7) yields 4 rows.
     */
    fun getVisibleItems(): List<PackageItem> {
        val count = itemCount
        return if (count == 0) {
            emptyList()
        } else {
            // When nothing is laid out, the layout manager reports RecyclerView.NO_POSITION, which
            // is -1. Clamping both ends to 0 then returns just the first row.
            val firstVisible = layoutManager.findFirstVisibleItemPosition().coerceIn(0, count - 1)
            val lastVisible = layoutManager.findLastVisibleItemPosition().coerceIn(0, count - 1)
            items.subList(firstVisible, lastVisible + 1)
        }
    }

    companion object {
        fun createItem(item: ValidItem, franchiseItem: FranchiseItem?, number: Int?): PackageItem? {
            // The size falls back from the item's display size to the franchise's, and then to
            // Medium.
            val sizeHint = item.displaySize ?: franchiseItem?.displaySize ?: CustomizationsRenderHints.Size.Medium
            return when (item) {
                is SectionCoverItem -> PackageHeaderItem(item)
                is SectionLinkItem -> SectionPackageItem(item, sizeHint)
                is StatusItem -> if ((item.style ?: franchiseItem?.style) == "intro") {
                    IntroItem(item)
                } else {
                    StatusPackageItem(item, number)
                }
                is VideoItem -> VideoItemCard(item, sizeHint, number)
                is PostItem -> PostPackageItem(item, sizeHint, number)
                else -> {
                    // Unknown item types are reported without throwing and yield null, so callers
                    // must skip null results.
                    ErrorReporter.report(IllegalArgumentException("Coudln't create package item for item of type ${item::class}"), null)
                    null
                }
            }
        }
    }
}
