/*
 * Builds a vertical layout: an optional toolbar, a one-time info text, then a grid of the sections
 * the user keeps in the contents. The list is read from the user and replaced whole at creation,
 * on refresh, on each showing, and on any user event bus event or SECTIONS_CHANGED message. Those
 * events are observed on the main thread, so the adapter is only touched there.
 */
package flipboard.gui.personal

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.gui.GridSpacingDecoration
import flipboard.gui.HeaderView
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.SectionNavigator
import flipboard.res.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.service.User
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.bindToLifecycle
import rx.Observable

/**
 * The contents: the sections the user follows, a tile each; a tap opens the section.
 *
 * @param showToolbar a title bar on top
 * @param showGeneralInfoOnFirstUse a short explanation above the list, the first time only
 * @param embedded inside another page: the list does not scroll on its own
 * @param rowSpacingDp space above and below the explanation
 * @param sidePaddingDp space on the left and right of the list
 */
class TocPresenter @JvmOverloads constructor(
        private val activity: FlipboardActivity,
        showToolbar: Boolean = false,
        showGeneralInfoOnFirstUse: Boolean = true,
        embedded: Boolean = false,
        rowSpacingDp: Int = 8,
        sidePaddingDp: Int = 16
) : HeaderView {

    private val layout = LinearLayout(activity)
    val tocList = RecyclerView(activity)
    private val adapter = TocAdapter()
    private val rowSpacing = dp(rowSpacingDp)
    /**
     * Sets tiles per row: 3 on tablets and 2 otherwise. Both the layout manager and the spacing
     * decoration use this value, so they agree.
     */
    private val spanCount = if (FlipboardManager.instance.isTablet()) 3 else 2

    override val view: View
        get() = layout

    init {
        layout.orientation = LinearLayout.VERTICAL
        if (showToolbar) {
            val toolbar = FLToolbar(activity)
            toolbar.title = activity.getString(R.string.toc_title)
            layout.addView(toolbar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        val prefs = FlipboardManager.instance.sharedPrefs
        // The flag is written as soon as the text is added, so any later presenter finds it set
        // and skips the text.
        if (showGeneralInfoOnFirstUse && !prefs.getBoolean(PREF_INFO_SHOWN, false)) {
            prefs.edit().putBoolean(PREF_INFO_SHOWN, true).apply()
            val info = TextView(activity)
            info.setText(R.string.toc_general_info)
            info.setPadding(dp(sidePaddingDp), rowSpacing, dp(sidePaddingDp), rowSpacing)
            layout.addView(info)
        }
        tocList.layoutManager = GridLayoutManager(activity, spanCount)
        tocList.addItemDecoration(GridSpacingDecoration(activity, spanCount))
        // Off when embedded, so the list takes no part in nested scrolling with the page around
        // it.
        tocList.isNestedScrollingEnabled = !embedded
        tocList.setPadding(dp(sidePaddingDp), 0, dp(sidePaddingDp), 0)
        tocList.adapter = adapter
        // Height 0 with weight 1 means the list takes whatever height the toolbar and info text
        // leave.
        layout.addView(tocList, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // Fills the list right away rather than waiting for the first event.
        adapter.sections = followedSections()
        // sections that arrive later (sign-in, a state sync, follows) or move show as they change
        Observable.merge<Any>(User.eventBus.events(), FlipboardManager.instance.user.eventBus.eventsFor(User.Message.SECTIONS_CHANGED))
                .observeOnMain()
                .bindToLifecycle(activity)
                .subscribe { adapter.sections = followedSections() }
    }

    /**
     * Keeps only sections in the contents, in the order of the user's section list.
     */
    private fun followedSections(): List<Section> = FlipboardManager.instance.user.sections.filter { it.isInToc() }

    /** Reloads the list and fetches the sections anew. */
    fun refresh() {
        val sections = followedSections()
        adapter.sections = sections
        // The current list is shown first, then every section in it is passed to SectionUpdater.
        SectionUpdater.updateSections(sections, true)
    }

    /** The contents are shown (from [title], where the user came from). */
    override fun setTitle(title: String) {
        // Re-reads the sections on each showing, then logs an enter event with the origin as
        // nav_from.
        adapter.sections = followedSections()
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "toc")
                .set(UsageEvent.CommonEventData.nav_from, title)
                .submit()
    }

    override fun reset() {
        // Resetting only scrolls back to the top; the sections stay as they are.
        tocList.scrollToPosition(0)
    }

    /**
     * Converts dp to pixels by display density, truncated. For example, 16 dp at density 2.625 is
     * 42 px, and 5 dp is 13 px (from 13.125).
     */
    private fun dp(value: Int): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), activity.resources.displayMetrics).toInt()

    private inner class TocAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var sections: List<Section> = emptyList()
            set(value) {
                field = value
                // Every assignment redraws the whole grid, even when the list is unchanged.
                notifyDataSetChanged()
            }

        override fun getItemCount(): Int = sections.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val tile = LayoutInflater.from(parent.context).inflate(R.layout.toc_grid_tile, parent, false) as TocGridTile
            tile.placeholderResId = R.color.cover_placeholder_background
            return object : RecyclerView.ViewHolder(tile) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val section = sections[position]
            (holder.itemView as TocGridTile).section = section
            // The listener is set on every bind because a holder may be reused for another
            // position; the lambda captures this section.
            holder.itemView.setOnClickListener {
                SectionNavigator.forSection(section).launchSection(activity, "toc")
            }
        }
    }

    companion object {
        private const val PREF_INFO_SHOWN = "toc_general_info_shown"
    }
}
