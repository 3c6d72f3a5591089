/*
 * Runs a two-column RecyclerView grid of the user's magazines, contributor magazines and boards,
 * with full-width header rows between the groups. The adapter reads the outer `items` list for
 * every position. updateItems rebuilds that list, and an event-bus subscription set up on attach
 * edits it when boards are removed or changed. When dragging is enabled, onMove reorders `items`
 * in memory while the tile moves, and onDrop sends only the final placement to the server. The
 * overflow menu's move-to-top does both steps in one go. Tile taps go to `listener`, and menu
 * entries open editors or the shared section menu.
 */
package flipboard.gui.section.component

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.DragAndSwipeCallback
import flipboard.gui.GridSpacingDecoration
import flipboard.gui.MagazineTileView
import flipboard.gui.OverflowMenu
import flipboard.gui.board.BoardEditor
import flipboard.gui.board.BoardSectionHelper
import flipboard.model.Image
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.Format
import flipboard.toolbox.ColorParser
import flipboard.toolbox.getDrawableCompat
import flipboard.toolbox.ioThread
import flipboard.toolbox.mainThread
import flipboard.toolbox.messaging.EmptySubscriber
import flipboard.toolbox.messaging.MessageSubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageManager
import flipboard.util.ViewUtil

/**
 * enableDrag is read only in init. showOptions sets the options icon on every tile. onCountChanged
 * is called only when a board removal lowers the board count, not by updateItems.
 */
class MagazineGridView (magazineRecyclerView: RecyclerView, enableDrag: Boolean, private val showOptions: Boolean, private val onCountChanged: ((count: Int) -> Unit)?) {
    private val recyclerView: RecyclerView = magazineRecyclerView
    private val activity = ViewUtil.findActivity(recyclerView)
    val adapter = MagazineGridAdapter()
    /**
     * Board count, assigned only when updateItems gets a non-empty tocSections list and lowered by
     * one for each BOARD_REMOVED that matches a tile.
     */
    private var tocCount = 0
    /**
     * Stays false until the first updateItems call. canEdit and the byline and private-icon branch
     * of onBindViewHolder check it, so nothing can be dragged or edited, and no ownership details
     * show, before data arrives.
     */
    var loaded = false

    var listener: ActionListener? = null
    /**
     * Single backing list for the adapter, header entries included, so an adapter position is
     * always an index into this list.
     */
    val items: MutableList<SectionComponent> = mutableListOf()

    init {
        // The span count of 2 has to match the 2 given to GridSpacingDecoration and the full-row
        // span returned for titles below.
        val layoutManager = GridLayoutManager(activity, 2, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(GridSpacingDecoration(recyclerView.context, 2))
        recyclerView.adapter = adapter
        // Header rows span both columns of the grid
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // A title at position 3 gets span 2, which forces it onto its own row, so the next
                // tile starts again in the left column.
                return if (adapter.getItemViewType(position) == SectionComponent.TYPE_TITLE) 2 else 1
            }
        }
        recyclerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // untilDetached ends this subscription when recyclerView detaches, and each new
                // attach subscribes again, which is why the detach callback is empty. Events
                // arrive on the main thread because the handler changes `items` and the adapter.
                ViewUtil.untilDetached(FlipboardManager.instance.user.eventBus.eventsFor(User.Message.BOARD_REMOVED, User.Message.BOARDS_CHANGED), recyclerView).mainThread().doOnNext { e ->
                    when (e.message) {
                        User.Message.BOARD_REMOVED -> {
                            // Events whose section has no feedSection remoteid are ignored,
                            // because tiles are matched by remoteid.
                            if (e.section?.feedSection?.remoteid != null) {
                                // Only the first board tile with this remoteid is removed.
                                // Magazine tiles are never matched here.
                                val component: SectionComponent? = items.firstOrNull { (it is SectionComponent.BoardComponent) && (it.boardInfo.remoteid == e.section.feedSection.remoteid) }
                                if (component != null) {
                                    items.remove(component)
                                    adapter.notifyDataSetChanged()
                                    // The count is clamped so it cannot go below zero; for
                                    // example, a count of 0 stays 0.
                                    tocCount = (tocCount - 1).coerceAtLeast(0)
                                    onCountChanged?.invoke(tocCount)
                                }
                            }
                        }
                        User.Message.BOARDS_CHANGED -> {
                            val section: Section = e.section
                            // Board info is fetched again on the io thread and applied on the main
                            // thread. The first result replaces the matching tile.
                            FlipboardManager.instance.apiClient.api.getBoardInfo(section.boardId).ioThread().mainThread().doOnNext { result ->
                                val updatedSection = result.results.first()
                                val component: SectionComponent? = items.firstOrNull { (it is SectionComponent.BoardComponent) && (it.boardInfo.remoteid == section.feedSection.remoteid) }
                                // index is -1 when there is no match, but it is used only inside
                                // the non-null branch.
                                val index = items.indexOf(component)
                                if (component != null) {
                                    // The refreshed board keeps its grid position;
                                    // notifyDataSetChanged rebinds all tiles.
                                    items[index] = SectionComponent.BoardComponent(updatedSection)
                                    adapter.notifyDataSetChanged()
                                }
                            }.subscribe(EmptySubscriber())
                        }
                        else -> {
                            // only board changes matter to the grid
                        }
                    }
                }.subscribe()
            }

            override fun onViewDetachedFromWindow(v: View?) {}
        })
        // Drag support is attached only when enableDrag is set; canDrag then limits it to editable
        // magazines.
        if (enableDrag) {
            ItemTouchHelper(DragAndSwipeCallback(adapter, layoutManager, true)).attachToRecyclerView(recyclerView)
        }
    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    /**
     * Builds the list in this order: own magazines, contributor magazines, then boards. Each
     * header is added only when something comes before it. For example, no magazines, two
     * contributor magazines and three boards give M, M, smart-magazines title, B, B, B. The
     * contributor title is skipped because `items` was still empty at that point.
     */
    fun updateItems(magazines: List<Magazine>?, contributorMagazines: List<Magazine>?, tocSections: List<TocSection>) {
        loaded = true
        items.clear()
        if (magazines != null) {
            for (magazine in magazines) {
                items.add(SectionComponent.MagazineComponent(magazine))
            }
        }
        // A null or empty contributor list adds neither a header nor tiles.
        if (contributorMagazines?.isNotEmpty() == true) {
            if (items.size > 0) {
                items.add(SectionComponent.TitleComponent(FlipboardManager.instance.context.getString(R.string.contributor_magazines_title)))
            }
            for (magazine in contributorMagazines) {
                items.add(SectionComponent.MagazineComponent(magazine))
            }
        }
        if (tocSections.isNotEmpty()) {
            tocCount = tocSections.size
            if (items.size > 0) {
                items.add(SectionComponent.TitleComponent(FlipboardManager.instance.context.getString(R.string.smart_magazines_title)))
            }
            for (section in tocSections) {
                items.add(SectionComponent.BoardComponent(section))
            }
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Scrolls to the first magazine or board tile whose remoteid matches. Headers are skipped, and
     * if nothing matches, nothing happens.
     */
    fun scrollToRemoteId(remoteId: String) {
        for (i in items.indices) {
            val component = items[i]
            if (component is SectionComponent.MagazineComponent && component.magazine.remoteid == remoteId) {
                recyclerView.scrollToPosition(i)
                return
            }
            if (component is SectionComponent.BoardComponent && component.boardInfo.remoteid == remoteId) {
                recyclerView.scrollToPosition(i)
                return
            }
        }
    }

    /**
     * True only after loading, and only for magazines whose author is the current user. Boards and
     * titles always return false. This gates dragging and the move-to-top entry.
     */
    internal fun canEdit(component: SectionComponent): Boolean {
        return loaded && component is SectionComponent.MagazineComponent && component.magazine.author.userid == FlipboardManager.instance.user.userId
    }

    interface ActionListener {
        fun onActionClicked(component: SectionComponent)
    }

    /**
     * Serves views from the outer `items` list and also receives the drag callbacks, so each drag
     * step updates the same list that binding reads.
     */
    inner class MagazineGridAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DragAndSwipeCallback.Listener {
        override fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean {
            // adapterPosition reflects moves already made, so the check uses the tile's current
            // slot.
            val component = items[viewHolder.adapterPosition]
            return canEdit(component)
        }

        override fun onMove(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            val fromPosition = draggedViewHolder.adapterPosition
            val toPosition = hoverOverViewHolder.adapterPosition
            // Removing and then inserting shifts the tiles in between by one. From 1 to 3 on
            // [A,B,C,D], B is removed to give [A,C,D], then inserted at 3 to give [A,C,D,B].
            items.add(toPosition, items.removeAt(fromPosition))
            notifyItemMoved(fromPosition, toPosition)
        }

        /**
         * Swipes are ignored, so the grid only supports dragging.
         */
        override fun onSwiped(position: Int) {}

        // Persists the new order: the dragged magazine is placed after the one above its drop position
        override fun onDrop(draggedPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder, dropPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder) {
            val moveTarget = (items[draggedItemViewHolder.adapterPosition] as SectionComponent.MagazineComponent).magazine.magazineTarget
            // A drop at position 0 sends a null anchor, which is the same request move-to-top
            // sends. A drop at 2 anchors on the item at index 1, which after onMove is the tile
            // just above.
            val anchorTarget = if (dropPosition == 0) null else (items[dropPosition - 1] as SectionComponent.MagazineComponent).magazine.magazineTarget
            // The request runs on the io thread after `items` has already been reordered by
            // onMove; nothing here reverts the local order.
            FlipboardManager.instance.apiClient.api.moveMagazine(moveTarget, anchorTarget).ioThread().subscribe(MessageSubscriber())
        }

        /**
         * The component's type decides both the span size and the holder created for the position.
         */
        override fun getItemViewType(position: Int): Int {
            return items[position].type
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Only title rows get a header holder; every other type is drawn as a tile.
            return if (viewType == SectionComponent.TYPE_TITLE) {
                HeaderViewHolder(parent)
            } else {
                MagazineTileViewHolder(parent)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is MagazineTileViewHolder) {
                val item = items[position]
                holder.item = item
                holder.itemPosition = position
                // Placeholders rotate by position. With four ids, for example, position 5 would
                // use index 1.
                val res = SectionMenus.tocPlaceholderIds[position % SectionMenus.tocPlaceholderIds.size]
                val view = holder.tileView
                if (item is SectionComponent.MagazineComponent) {
                    val magazine = item.magazine
                    // Holders are recycled, so the image is reset, and the icons and subtitle are
                    // cleared before the conditional branches. A tile therefore never keeps the
                    // previous item's state.
                    view.backgroundImageView.reset()
                    ImageManager.with(view.context).placeholder(res).load(magazine.image).into(view.backgroundImageView)
                    view.privateIconView.visibility = View.GONE
                    view.typeIconView.visibility = View.GONE
                    view.subtitleTextView.text = ""
                    view.titleTextView.text = magazine.title
                    if (loaded) {
                        // The lock icon shows when isMagazineVisible returns false.
                        view.privateIconView.visibility = if (magazine.isMagazineVisible()) View.GONE else View.VISIBLE
                        // Magazines by other users get the group icon and a byline. If the author
                        // has no display name, the subtitle text is set to null.
                        if (magazine.author?.userid != FlipboardManager.instance.user.userId) {
                            view.typeIconView.setImageResource(R.drawable.ic_group_small)
                            view.typeIconView.visibility = View.VISIBLE
                            view.subtitleTextView.text = magazine.author?.authorDisplayName?.let { Format.format(view.resources.getString(R.string.toc_magazine_byline), it) }
                        }
                    }

                    view.optionsIconView.visibility = if (!showOptions) View.GONE else View.VISIBLE
                } else if (item is SectionComponent.BoardComponent) {
                    val tocSection = item.boardInfo
                    view.backgroundImageView.reset()
                    // The image comes from the latest item of the user's matching section. When
                    // the user holds no such section, a null image is passed with the placeholder.
                    val section = FlipboardManager.instance.user.getSection(tocSection.remoteid)
                    val image: Image? = section?.latestFeedItem?.availableImage
                    ImageManager.with(view.context).placeholder(res).load(image).into(view.backgroundImageView)
                    view.subtitleTextView.text = ""
                    view.titleTextView.text = tocSection.title
                    // Board tiles always show the private icon. The smart icon shows only when the
                    // board has a rootTopic.
                    view.privateIconView.visibility = View.VISIBLE
                    view.typeIconView.visibility = if (tocSection.rootTopic != null) View.VISIBLE else View.GONE
                    view.typeIconView.setImageResource(R.drawable.ic_smart_small)

                    view.optionsIconView.visibility = if (!showOptions) View.GONE else View.VISIBLE
                }
            } else if (holder is HeaderViewHolder) {
                // Header holders are created only for TYPE_TITLE, and this cast expects those rows
                // to be TitleComponent.
                val item = items[position] as SectionComponent.TitleComponent
                holder.headerTextView.text = item.title
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Click listeners are set once at creation and read `item` and adapterPosition at click
         * time, so they follow rebinding and drags.
         */
        private inner class MagazineTileViewHolder internal constructor(parent: ViewGroup) : RecyclerView.ViewHolder(MagazineTileView(parent.context)) {
            internal lateinit var item: SectionComponent
            /**
             * This is the adapter position at bind time; a drag moves tiles without rebinding, so
             * the overflow menu reads the holder's current adapterPosition instead.
             */
            internal var itemPosition: Int = 0

            val tileView: MagazineTileView
                get() = itemView as MagazineTileView

            val actionMenu: View
                get() = itemView.findViewById(R.id.magazine_tile_options)

            init {
                tileView.setOnClickListener {
                    val component = item
                    // Only magazine and board tiles are forwarded, and only when a listener is
                    // set.
                    if (listener != null && (component is SectionComponent.MagazineComponent || component is SectionComponent.BoardComponent)) {
                        listener?.onActionClicked(component)
                    }
                }
                actionMenu.setOnClickListener {
                    val component = item
                    val position = adapterPosition
                    val view = actionMenu
                    val menu = OverflowMenu(activity, view)
                    if (component is SectionComponent.MagazineComponent) {
                        val magazine = component.magazine
                        // Move-to-top is offered only for editable magazines that are not already
                        // first.
                        if (canEdit(component) && position != 0) {
                            menu.addItemById(R.string.action_sheet_move_to_top, true, {
                                // Repeats onMove's remove-and-insert and then sends a null anchor,
                                // which places the magazine at the top on the server as well.
                                items.add(0, items.removeAt(position))
                                adapter.notifyItemMoved(position, 0)
                                FlipboardManager.instance.apiClient.api.moveMagazine(magazine.magazineTarget, null).ioThread().subscribe(MessageSubscriber())
                            })
                        }
                        // A section for the magazine is needed to build the edit entry and the
                        // shared section menu.
                        val section = FlipboardManager.instance.user.addOrGetSection(magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL)
                        // The author check here does not look at `loaded`, unlike canEdit.
                        if (FlipboardManager.instance.user.userId == magazine.author.userid) {
                            val title = Format.format(activity.getString(R.string.action_sheet_edit_section_format), magazine.title)
                            menu.addItemByTitle(title, { BoardSectionHelper.editMagazine(activity, section, magazine, UsageEvent.MethodEventData.overflow_menu, "profile") })
                        }
                        SectionMenus.showSectionMenu(menu, activity, section, UsageEvent.MethodEventData.overflow_menu, "profile", false)
                    } else if (component is SectionComponent.BoardComponent) {
                        val board = component.boardInfo
                        // Boards without a boardId add no entries here, but the menu is still
                        // shown below.
                        if (board.boardId != null) {
                            // When the user holds no section for the board, a new Section is built
                            // from the board info and marked as a board feed.
                            val section = FlipboardManager.instance.user.getSection(board.remoteid) ?: Section(board).apply { feedSection.feedType = Section.FEED_TYPE_BOARD }
                            // Plain boards get an edit entry. Boards with a rootTopic get
                            // personalize instead.
                            if (board.rootTopic == null) {
                                val title = Format.format(activity.getString(R.string.action_sheet_edit_section_format), board.title)
                                menu.addItemByTitle(title, { BoardEditor.editSection(activity, section, UsageEvent.MethodEventData.overflow_menu, "profile") })
                            } else {
                                val smartIcon = activity.getDrawableCompat(R.drawable.ic_smart_icon)
                                smartIcon.setColorFilter(ColorParser.getColorFilter(activity, R.color.brand_red))
                                val iconSize = activity.resources.getDimensionPixelSize(R.dimen.smart_icon_size_small)
                                smartIcon.setBounds(0, 0, iconSize, iconSize)
                                menu.addItemById(R.string.magazine_menu_personalize, true, { BoardEditor.personalize(activity, section, UsageEvent.MethodEventData.overflow_menu, "profile") })
                            }
                            SectionMenus.showSectionMenu(menu, activity, section, UsageEvent.MethodEventData.overflow_menu, "profile")
                        }
                    }
                    menu.popupMenu.show()
                }
            }
        }

        /**
         * Inflates the header layout; its text is set only in onBindViewHolder.
         */
        private inner class HeaderViewHolder (parent: ViewGroup): RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.magazine_grid_header, parent, false)) {
            val headerTextView: TextView = itemView.findViewById(R.id.magazine_grid_header_text)
        }
    }
}
