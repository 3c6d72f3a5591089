/*
 * Supplies the two fixed pages of a first-run pager: a cover page with sign-in and logo click
 * handlers, and a category-picking page with a tile grid, a done button and legal text. Both views
 * are inflated once in the init block and reused. instantiateItem attaches a position's view and
 * destroyItem detaches that same instance. The returned page object is the view itself. Callers
 * can toggle the done button later through setDoneButtonEnabled.
 */
package flipboard.gui.firstrun

import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.flip.FlipPagerAdapter
import flipboard.gui.FLButton
import flipboard.gui.FLTextView
import flipboard.gui.section.FeedItemTitles
import flipboard.model.ConfigFirstLaunch
import flipboard.model.FirstRunSection
import flipboard.service.FlipboardManager

class FirstRunPagerAdapter(activity: FlipboardActivity, configFirstLaunch: ConfigFirstLaunch, loginClicked: View.OnClickListener, onDoneClickListener: View.OnClickListener, onTileClickListener: View.OnClickListener, onLogoClickListener: View.OnClickListener) : FlipPagerAdapter() {
    private val coverView: View
    private val categoryView: View
    private val done: FLButton

    override fun getCount(): Int
        = 2

    init {
        coverView = View.inflate(activity, R.layout.first_launch_cover_categories, null)
        // The sign-in text is cast as nullable, so a layout without it just skips the underline,
        // while the swipe and logo views are used directly.
        val signInButton = coverView.findViewById<View>(R.id.first_launch_cover_sign_in) as TextView?
        if (signInButton != null) {
            signInButton.paintFlags = signInButton.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }
        coverView.findViewById<View>(R.id.first_launch_cover_swipe_or_sign_in).setOnClickListener(loginClicked)
        coverView.findViewById<View>(R.id.first_launch_flipboard_logo).setOnClickListener(onLogoClickListener)

        categoryView = View.inflate(activity, R.layout.first_run_pick_categories, null)
        done = categoryView.findViewById(R.id.first_run_done_button)
        val grid = categoryView.findViewById<SelectCategoriesGrid>(R.id.first_run_categories_grid)
        done.setOnClickListener(onDoneClickListener)
        // Without a Flipboard account, the button gets the next-button text instead of its layout
        // text.
        if (FlipboardManager.instance.user.flipboardAccount() == null) {
            done.setText(R.string.next_button)
        }
        done.visibility = View.VISIBLE

        val terms = categoryView.findViewById<FLTextView>(R.id.first_run_terms)
        terms.visibility = View.VISIBLE
        FeedItemTitles.setupLegalInfo(terms, "firstlaunch")

        // Sections already picked are shown as selected tiles
        val selected: Set<FirstRunSection> = FlipboardManager.instance.selectedFirstRunSections
        // Tiles are added in config order, and a tile starts selected when an equal section is
        // already in the manager's selected set.
        for (firstRunSection in configFirstLaunch.SectionsToChooseFrom) {
            grid.addCategoryTile(firstRunSection, selected.contains(firstRunSection), onTileClickListener)
        }
    }

    fun setDoneButtonEnabled(enabled: Boolean) {
        done.isEnabled = enabled
    }

    /**
     * Only positions 0 and 1 exist, matching getCount; any other position throws.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val pageView: View
        when (position) {
            0 -> pageView = coverView
            1 -> pageView = categoryView
            else -> throw IllegalArgumentException("Index out of range: " + position)
        }
        container.addView(pageView)
        return pageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        when (position) {
            0 -> container.removeView(coverView)
            1 -> container.removeView(categoryView)
            else -> throw IllegalArgumentException("Index out of range: " + position)
        }
    }

    /**
     * Identity comparison is enough because instantiateItem returns the page view itself as the
     * object.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }
}
