/*
 * Builds a bottom-navigation screen from one inflated layout: a ViewFlipper holding five page
 * views, plus a row of tab icons. The constructor adds each presenter's view to the flipper and
 * each icon to the nav row in map order, wires each icon's click to selectPage, and then forces
 * the requested page on. Choosing a different tab resets the old presenter, moves the active icon
 * styling, sets the new page's title and flips to that page's index. Tapping the tab already shown
 * instead scrolls that page to its top, or passes a back press to home.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ViewFlipper
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.board.ProfileContentPage
import flipboard.gui.board.ProfilePageView
import flipboard.gui.notifications.NotificationsSubTabsController
import flipboard.gui.personal.TocPresenter
import flipboard.gui.search.SearchPresenter

class BottomNavController(
    activity: FlipboardActivity,
    val homeCarouselPresenter: HomeCarouselController,
    pageIndex: Int
) {
    /**
     * The layout is inflated with no parent, so the caller must attach contentView to a hierarchy;
     * the lint suppression covers that null root.
     */
    @SuppressLint("InflateParams")
    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.bottom_nav_ui, null)
    private val viewFlipper: ViewFlipper = contentView.findViewById(R.id.bottom_nav_ui_view_flipper)
    private val navContainer: ViewGroup = contentView.findViewById(R.id.bottom_nav_ui_bottom_nav)

    private val tocPresenter = TocPresenter(activity, showToolbar = true, showGeneralInfoOnFirstUse = false)
    private val searchPresenter = SearchPresenter(activity, viewFlipper)
    val notificationsPresenter = NotificationsSubTabsController(activity)
    private val profilePresenter = ProfilePageView(activity)

    /**
     * Each key equals its page's index, and that index is also the flipper child position, because
     * init adds the views in this map's insertion order; reordering entries without renumbering
     * would show the wrong child.
     */
    val pages: Map<Int, BottomNavPage> = mapOf(
            0 to BottomNavPage(0, homeCarouselPresenter, BottomNavItemHolder(activity, navContainer, R.drawable.ic_bottom_nav_home)),
            1 to BottomNavPage(1, tocPresenter, BottomNavItemHolder(activity, navContainer, R.drawable.ic_bottom_nav_toc)),
            2 to BottomNavPage(2, searchPresenter, BottomNavItemHolder(activity, navContainer, R.drawable.ic_bottom_nav_search)),
            3 to BottomNavPage(3, notificationsPresenter, BottomNavItemHolder(activity, navContainer, R.drawable.ic_bottom_nav_notifications)),
            4 to BottomNavPage(4, profilePresenter, BottomNavItemHolder(activity, navContainer, R.drawable.ic_bottom_nav_profile))
    )

    /**
     * Home is only a placeholder here; init's forced call replaces it, and the forced path never
     * resets this placeholder's presenter.
     */
    var currentPage = pages.values.first()

    init {
        for (page in pages.values) {
            viewFlipper.addView(page.presenter.view)
            page.bottomNavViewHolder.itemView.apply {
                setOnClickListener { selectPage(page) }
                navContainer.addView(this)
            }
        }

        // Any index outside 0..4 makes construction throw. The call is forced so that even page 0,
        // equal to the placeholder, takes the switch branch and gets its icon marked active.
        setCurrentPage(pages[pageIndex] ?: throw IllegalArgumentException("Invalid page index: $pageIndex"), true)
    }

    fun selectPage(page: BottomNavPage) {
        setCurrentPage(page)
    }

    private fun setCurrentPage(page: BottomNavPage, forced: Boolean = false) {
        // A user tap on the tab already shown lands here; search (index 2) has no action for it.
        if (!forced && page == currentPage) {
            when (currentPage.index) {
                // home
                0 ->
                    homeCarouselPresenter.handleBackPress()

                // table of contents
                1 ->
                    tocPresenter.tocList.scrollToPosition(0)

                // notifications
                3 ->
                    notificationsPresenter.scrollToTop()

                // profile
                4 ->
                    when (profilePresenter.currentPage) {
                        ProfileContentPage.MAGAZINES -> profilePresenter.magazineGrid.scrollToTop()
                        // communityGrid can be null, in which case the groups scroll is skipped.
                        ProfileContentPage.GROUPS -> profilePresenter.communityGrid?.scrollToTop()
                        else -> {
                        }
                    }

                else -> {
                }
            }
        } else {
            // switch to view flipper at the target index
            currentPage.bottomNavViewHolder.setActive(false)
            // Only user switches reset the page being left.
            if (!forced) {
                currentPage.presenter.reset()
            }

            currentPage = page
            currentPage.bottomNavViewHolder.setActive(true)
            currentPage.presenter.setTitle("bottom_nav")

            // This relies on the index matching the child order set up in init; for example, page
            // 3 shows the fourth child.
            viewFlipper.displayedChild = currentPage.index
        }
    }

    class BottomNavPage(
            val index: Int,
            val presenter: HeaderView,
            val bottomNavViewHolder: BottomNavItemHolder
    )

    /**
     * The icon view is inflated against parent for its layout params but is not attached; init in
     * the controller adds it to the nav row.
     */
    class BottomNavItemHolder(
            context: Context,
            parent: ViewGroup,
            iconRes: Int
    ) {
        val itemView: View = LayoutInflater.from(context).inflate(R.layout.bottom_nav_view, parent, false)
        private val icon: ImageView = itemView.findViewById(R.id.bottom_nav_view_icon)
        private val bottomLine: View = itemView.findViewById(R.id.bottom_nav_view_bottom_line)

        init {
            icon.setImageResource(iconRes)
            // Inactive icons are drawn at 0.32 alpha; setActive switches between that and full
            // alpha and shows the underline only when the tab is selected.
            icon.alpha = 0.32f
        }

        fun setActive(selected: Boolean) {
            icon.isSelected = selected
            icon.alpha = if (selected) 1.0f else 0.32f
            bottomLine.visibility = if (selected) View.VISIBLE else View.INVISIBLE
        }
    }
}
