/*
 * Shows magazines as a two-column vertical grid in a RecyclerView, one tile per entry in
 * groupItems. The adapter reads groupItems by position for both the item count and each bind.
 * Binding sets the tile's image, with a placeholder color, and its title, and resets every other
 * tile field. Tapping a tile opens that magazine's profile. Its options icon builds an overflow
 * menu from the user's section for that magazine through SectionMenus.
 */
package flipboard.gui.section.component

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.GridSpacingDecoration
import flipboard.gui.MagazineTileView
import flipboard.gui.OverflowMenu
import flipboard.gui.bindView
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityUtils
import flipboard.util.ImageManager

/**
 * Magazine grid shown in profile page Toc
 */
class MagazineGridComponent(private val activity: FlipboardActivity) {

    val adapter = MagazineGridAdapter()
    val recyclerView: RecyclerView = RecyclerView(activity)

    /**
     * The adapter reads this list every time it counts or binds items.
     */
    var groupItems: List<SectionComponent.MagazineComponent> = emptyList()

    init {
        // Two spans per row. The spacing decoration below is given the same column count, so the
        // two values must change together.
        val layoutManager = GridLayoutManager(activity, 2, GridLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(GridSpacingDecoration(recyclerView.context, 2))
        recyclerView.adapter = adapter
    }


    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    inner class MagazineGridAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return MagazineTileViewHolder(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val tileHolder = holder as MagazineTileViewHolder
            val groupItem = groupItems[position]
            tileHolder.groupItem = groupItem

            // Placeholder colors cycle by position. For example, position 5 gives 5 % 4 = 1, which
            // is the second color.
            val defaultImage = SectionMenus.tocPlaceholderIds[position % SectionMenus.tocPlaceholderIds.size]
            bindTocTile(tileHolder.tileView, groupItem.magazine, defaultImage)
        }

        override fun getItemCount() = groupItems.size
    }

    private fun bindTocTile(tocTile: MagazineTileView, magazine: Magazine, defaultImageResId: Int) {
        // Holders are recycled, so the tile's image view is cleared before loading the new image.
        tocTile.backgroundImageView.clear()
        ImageManager.with(tocTile.context)
                .placeholder(defaultImageResId)
                .load(magazine.image)
                .into(tocTile.backgroundImageView)
        // Every tile field is set on each bind, so no icon or text from an earlier magazine stays
        // on a reused tile.
        tocTile.privateIconView.visibility = View.GONE
        tocTile.typeIconView.visibility = View.GONE
        tocTile.subtitleTextView.text = ""
        tocTile.titleTextView.text = magazine.title
        tocTile.optionsIconView.visibility = View.VISIBLE
    }

    /**
     * The holder builds its own MagazineTileView. Its listeners are set once and read groupItem
     * only when clicked, so they act on whichever item was bound last.
     */
    private inner class MagazineTileViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(MagazineTileView(parent.context)) {

        val tileView: MagazineTileView
            get() = itemView as MagazineTileView

        val actionMenu: View by bindView(R.id.magazine_tile_options)

        /**
         * Assigned in onBindViewHolder, which runs before a tile can be clicked. Reading it before
         * then throws.
         */
        lateinit var groupItem: SectionComponent.MagazineComponent

        init {
            tileView.setOnClickListener { ActivityUtils.openProfile(activity, groupItem.magazine, "profile") }

            actionMenu.setOnClickListener {
                showOverFlowMenu(actionMenu, groupItem)
            }
        }
    }

    private fun showOverFlowMenu(view: View, groupItem: SectionComponent.MagazineComponent) {
        val overFlowMenu = OverflowMenu(activity, view)
        val magazine = groupItem.magazine
        // Gets the user's section for this magazine from its remote id, feed type, title, service
        // and image URL.
        val section = FlipboardManager.instance.user
                .addOrGetSection(magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL)
        // showDelete is false, so this menu never offers delete. "profile" is recorded as where
        // navigation came from.
        SectionMenus.showSectionMenu(overFlowMenu, activity, section, UsageEvent.MethodEventData.overflow_menu, "profile", false)
        overFlowMenu.popupMenu.show()
    }
}
