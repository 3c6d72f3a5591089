/*
 * Runs the home editor in the activity's bottom sheet. show opens the sheet and loads the
 * favorites in the background into two lists: a working copy the adapter shows and edits change,
 * and the list as loaded. Row buttons remove entries from the working copy and handle drags swap
 * its entries through the ItemTouchHelper, each change followed by the matching adapter
 * notification. save compares the two lists and sends the working copy only when they differ,
 * dismissing the sheet on success and enabling Done again on failure.
 */
package flipboard.gui.board

import android.annotation.SuppressLint
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.DialogUtil
import flipboard.io.FavoritesRepository
import flipboard.service.Section
import flipboard.toolbox.RxUtil
import flipboard.toolbox.messaging.EmptySubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageManager
import java.util.Collections

/**
 * Full edit of home: the favorites in their order, each of which can be dragged by its handle to
 * another place or removed. Done saves the new list when it differs; dismissing the sheet drops
 * the edits.
 */
class HomeCarouselAction(private val activity: FlipboardActivity, private val section: Section, private val navMethod: UsageEvent.MethodEventData) {
    /**
     * The working copy shown by the adapter; every change to it must be followed by an adapter
     * notify, or rows and positions fall out of step.
     */
    private val favorites = ArrayList<Section>()
    /**
     * A separate list from favorites, so edits never change it; empty until the load arrives.
     */
    private var originalFavorites: List<Section> = emptyList()
    private val adapter = FavoritesAdapter()
    private val touchHelper = ItemTouchHelper(ReorderCallback())

    @SuppressLint("InflateParams")
    private val contentView: View = LayoutInflater.from(activity).inflate(R.layout.home_carousel_edit_favorites, null)
    private val recyclerView: RecyclerView = contentView.findViewById(R.id.home_carousel_edit_favorites_list)
    private val doneButton: View = contentView.findViewById(R.id.home_carousel_edit_favorites_done)

    init {
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter
        // Attaching is what lets the handle's startDrag and the callback's onMove work on this
        // list.
        touchHelper.attachToRecyclerView(recyclerView)
        doneButton.setOnClickListener { save() }
    }

    fun show() {
        val sheet = activity.bottomSheetLayout
        sheet.showWithSheetView(contentView, SheetViewTransformer())
        sheet.expandSheet()
        // The sheet opens before the favorites arrive, so it shows no rows until the reply; a
        // failed load leaves it empty.
        RxUtil.observeOnMain(RxUtil.subscribeOnIo(FavoritesRepository.getFavorites()))
                .doOnNext { sections ->
                    originalFavorites = sections
                    favorites.clear()
                    favorites.addAll(sections)
                    adapter.notifyDataSetChanged()
                    // Starts at the section whose menu opened this editor.
                    val index = favorites.indexOfFirst { it.isSame(section) }
                    if (index >= 0) {
                        recyclerView.scrollToPosition(index)
                    }
                }
                .subscribe(EmptySubscriber())
        // The enter event is sent at once, whether or not the load succeeds.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.type, "full_edit_home")
                .set(UsageEvent.CommonEventData.method, navMethod)
                .set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
                .submit()
    }

    private fun save() {
        val sheet = activity.bottomSheetLayout
        // List equality compares sections in order, so only a removal or a new order counts as a
        // change; dragging a row away and back again saves nothing, and Done before the load is
        // also equal (both empty).
        if (favorites == originalFavorites) {
            sheet.dismissSheet()
            return
        }
        // Done is disabled while the request runs so a second tap cannot send the list again; it
        // is enabled again only on error.
        doneButton.isEnabled = false
        val event = UsageEvent.create(UsageEvent.EventAction.edit, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.type, "full_edit_home")
                .set(UsageEvent.CommonEventData.method, navMethod)
                .set(UsageEvent.CommonEventData.number_items, favorites.size)
        // A copy is sent, so edits made on screen while the request runs do not change the list
        // being saved.
        RxUtil.observeOnMain(RxUtil.subscribeOnIo(FavoritesRepository.saveFavorites(ArrayList(favorites), "home_carousel")))
                .doOnCompleted {
                    event.set(UsageEvent.CommonEventData.success, 1).submit()
                    sheet.dismissSheet()
                }
                .doOnError {
                    event.set(UsageEvent.CommonEventData.success, 0).submit()
                    doneButton.isEnabled = true
                    DialogUtil.showError(activity, activity.getString(R.string.please_try_again_later))
                }
                .subscribe(EmptySubscriber())
    }

    private inner class FavoriteHolder(val view: FavoritesReorderItemView) : RecyclerView.ViewHolder(view) {
        init {
            // The row measures its children only, so it gets a fixed height.
            view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    view.resources.getDimensionPixelSize(R.dimen.favorites_reorder_item_height))
            view.removeButton.setOnClickListener {
                // adapterPosition is NO_POSITION while the row is being removed or laid out, so a
                // tap then does nothing.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    favorites.removeAt(position)
                    adapter.notifyItemRemoved(position)
                }
            }
            view.reorderHandleView.setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    // Only ACTION_DOWN starts the drag; returning false leaves the touch
                    // unconsumed by this listener.
                    touchHelper.startDrag(this)
                }
                false
            }
        }

        fun bind(favorite: Section) {
            view.titleTextView.text = favorite.title
            // Boards carry the board icon beside their title.
            view.titleIconView.visibility = if (favorite.isBoard()) View.VISIBLE else View.GONE
            // The placeholder is set first, so a reused row never keeps the previous section's
            // image while a new one loads or when there is no URL.
            view.itemImageView.setImageResource(R.color.gray_light)
            favorite.tocSection.imageUrl?.let { url ->
                ImageManager.with(activity).load(url).into(view.itemImageView)
            }
        }
    }

    private inner class FavoritesAdapter : RecyclerView.Adapter<FavoriteHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = FavoriteHolder(FavoritesReorderItemView(parent.context))

        override fun onBindViewHolder(holder: FavoriteHolder, position: Int) = holder.bind(favorites[position])

        override fun getItemCount() = favorites.size
    }

    /**
     * Drags start only from the handle; swiping is off.
     */
    private inner class ReorderCallback : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
        override fun isLongPressDragEnabled() = false

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            val from = viewHolder.adapterPosition
            val to = target.adapterPosition
            // A holder without an adapter position cannot move, and false tells the helper that
            // nothing moved.
            if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) {
                return false
            }
            // Each move swaps one pair as the drag passes rows, so the others keep their order;
            // e.g. dragging row 0 down past rows 1 and 2 swaps 0 with 1, then 1 with 2.
            Collections.swap(favorites, from, to)
            adapter.notifyItemMoved(from, to)
            return true
        }

        /**
         * Swipe directions are 0, so this is never called.
         */
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
    }

}
