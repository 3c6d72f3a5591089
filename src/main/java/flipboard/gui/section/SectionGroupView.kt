/*
 * Builds and lays out one flip page of a section. Callers configure the page through the setters,
 * call setupHeader, add item views in the group's item order with addItemView (and full-area views
 * with addItem), may bind a pooled toolbar into the header, and end with finishLayout. Measuring
 * and layout share one geometry: the header sits at the top, and the content rectangle lies below
 * it (or under it on full bleed pages), inset by a margin. Each item view gets the template area
 * at its own index, scaled to that rectangle. dispatchDraw reuses the same areas to draw separator
 * lines, and setActive reports the item views to the usage tracker when the page becomes current.
 */
package flipboard.gui.section

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.app.R
import flipboard.gui.HeaderView
import flipboard.gui.section.item.AdItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ImageLoadSpec
import flipboard.toolbox.view.ActivatableView

/**
 * One flip page of a section: an optional header with the section's toolbar, and the item views
 * of a [Group] placed in the areas of the group's template. Full bleed pages put the items under
 * a see-through header; a header-only page is all header (section covers).
 */
open class SectionGroupView(
        context: Context,
        val group: Group,
        val section: Section?,
        private val usageTracker: SectionUsageTracker?,
        val navFrom: String
) : ViewGroup(context), ActivatableView {

    /** The header above the items; null on pages without one. */
    var headerView: PageHeader? = null
        /**
         * Set only by setupHeader, which creates the header once and reuses it on later calls.
         */
        private set

    var imagePage = false
    var videoPage = false
    var sectionTilePage = false
    var audioPage = false

    /**
     * A view's index in this list is both the group item it is bound to and the template area it
     * fills, so views must be added in item order.
     */
    private val itemViews = ArrayList<AdItem>()
    /** Views that take the whole content area, such as the loading and empty notices. */
    private val contentViews = ArrayList<View>()

    /**
     * Full bleed drops the margins and item gaps, lets items start at the very top beneath the
     * header, and turns off separators.
     */
    private var fullBleed = false
    private var fullMargin = false
    /**
     * Kept so that setupHeader leaves the header see-through even when the page itself is not full
     * bleed.
     */
    private var coverHeader = false
    /**
     * Read only by bindToolbar, where it suppresses the toolbar unless the caller asks for a cover
     * toolbar.
     */
    private var coverPage = false
    private var headerOnly = false
    private var profilePage = false
    private var headerProfile = false
    private var headerProfileBanner = false
    /**
     * Separators are drawn only while this is true and alwaysHideSeparator is false; the two flags
     * are set independently.
     */
    private var separatorVisible = true
    private var alwaysHideSeparator = false
    /**
     * Chooses white toolbar text in bindToolbar; whichever of setupHeader and setCoverHeader ran
     * last decides its value.
     */
    private var inverted = false

    /**
     * Pixel sizes and the separator paint are read from resources once, at construction.
     */
    private val itemMargin = resources.getDimensionPixelSize(R.dimen.section_page_item_margin)
    private val fullMarginSize = resources.getDimensionPixelSize(R.dimen.section_page_full_margin)
    private val separatorPaint = Paint().apply {
        color = resources.getColor(R.color.section_page_separator)
        strokeWidth = resources.getDimension(R.dimen.section_page_separator_width)
    }

    init {
        // ViewGroups skip their own drawing by default; this turns drawing back on for the page.
        setWillNotDraw(false)
        setBackgroundColor(resources.getColor(R.color.section_page_background))
    }

    /**
     * Open so that subclasses can change when a page has a header; here a page without a section
     * never has one.
     */
    open fun hasHeader(): Boolean = group.showHeader && section != null

    /**
     * Adds the header if the page has one. Over a full bleed page the header is see-through with
     * light text. Returns whether the page's text is inverted (light on dark).
     */
    fun setupHeader(fullBleed: Boolean): Boolean {
        if (!hasHeader()) {
            return false
        }
        // Reuses an existing header, so repeated calls never add a second one.
        val header = headerView ?: PageHeader(context).also {
            headerView = it
            addView(it)
        }
        // Overwrites an earlier setCoverHeader choice of inverted text; the background stays
        // see-through in that case because coverHeader is still set.
        inverted = fullBleed
        header.setTransparent(fullBleed || coverHeader)
        return inverted
    }

    fun setFullBleed(fullBleed: Boolean) {
        this.fullBleed = fullBleed
        requestLayout()
    }

    fun setFullMargin(fullMargin: Boolean) {
        this.fullMargin = fullMargin
        requestLayout()
    }

    /** The header becomes a see-through cover header with light text. */
    fun setCoverHeader() {
        coverHeader = true
        inverted = true
        headerView?.setTransparent(true)
    }

    fun setHeaderBackground(color: Int) {
        headerView?.setBackgroundColor(color)
    }

    fun setAlwaysHideSeperator(hide: Boolean) {
        alwaysHideSeparator = hide
        invalidate()
    }

    fun setSeperatorVisible(visible: Boolean) {
        separatorVisible = visible
        invalidate()
    }

    fun setIsCoverPage(coverPage: Boolean) {
        this.coverPage = coverPage
    }

    /** A header-only page shows nothing but its header, filling the page. */
    fun setHeaderOnly(headerOnly: Boolean) {
        this.headerOnly = headerOnly
        requestLayout()
    }

    fun setIsProfilePage(profilePage: Boolean) {
        this.profilePage = profilePage
    }

    /** A profile header is taller than the title bar, for the owner's name and picture. */
    fun setHeaderProfile(headerProfile: Boolean) {
        this.headerProfile = headerProfile
        requestLayout()
    }

    /** A banner profile header spans the page's width with the profile's cover image. */
    fun setHeaderProfileBanner(banner: Boolean) {
        headerProfileBanner = banner
        requestLayout()
    }

    /** Adds the view of the group's next item and binds it to that item. */
    fun addItemView(itemView: AdItem) {
        // The item is picked by how many views were added before, so the third call binds
        // group.items[2]; a view beyond the last item is still added, but unbound.
        group.items.getOrNull(itemViews.size)?.let { itemView.bind(section, it) }
        itemViews.add(itemView)
        addView(itemView.getView())
    }

    fun addItem(view: View) {
        // These views skip the template, and each one gets the whole content rectangle.
        contentViews.add(view)
        addView(view)
    }

    /**
     * Puts a toolbar from [toolbarPool] into the header, with the section's title and menu. Cover
     * pages get one only when [showCoverToolbar] is set; nothing is bound when [showHeader] is off.
     */
    fun bindToolbar(mastheadClickListener: OnClickListener, onMenuItemClickListener: Toolbar.OnMenuItemClickListener,
                    showCoverToolbar: Boolean, showHeader: Boolean, toolbarPool: ImageLoadSpec) {
        // Needs setupHeader to have created a header first; otherwise nothing is bound.
        val header = headerView ?: return
        if (!showHeader || (coverPage && !showCoverToolbar)) {
            return
        }
        // Falls back to a new Toolbar when the pool hands none back.
        val toolbar = toolbarPool.acquire(Toolbar::class.java) ?: Toolbar(context)
        // Clearing before inflating keeps a reused toolbar from ending up with the menu twice.
        toolbar.menu.clear()
        toolbar.inflateMenu(R.menu.section_page)
        section?.let { prepareMenu(toolbar, it) }
        toolbar.title = section?.getTitle()
        toolbar.subtitle = group.info?.title
        // Light text on see-through headers, the section title color otherwise; the same color is
        // applied to both title and subtitle.
        val textColor = if (inverted) Color.WHITE else resources.getColor(R.color.section_page_title)
        toolbar.setTitleTextColor(textColor)
        toolbar.setSubtitleTextColor(textColor)
        toolbar.setOnMenuItemClickListener(onMenuItemClickListener)
        toolbar.setOnClickListener(mastheadClickListener)
        // The header's setter takes the toolbar out of any other header that still holds it.
        header.toolbar = toolbar
    }

    private fun prepareMenu(toolbar: Toolbar, section: Section) {
        val menu = toolbar.menu
        val user = FlipboardManager.instance.user
        // Compares the section owner's id with the signed-in user's id; the result also gates the
        // magazine entries.
        val ownProfile = section.tocSection.getUserid() == user.uid
        // A missing contributors list counts as not being a contributor.
        val isContributor = section.contributors?.any { it.userid == user.uid } == true
        // Each findItem is null-safe, so a menu that lacks one of these entries is left as it is.
        menu.findItem(R.id.menu_flip_compose)?.isVisible = section.isMagazine() || section.isCommunityGroup()
        menu.findItem(R.id.section_edit_magazine)?.isVisible = section.isMagazine() && ownProfile
        // Leaving a magazine is offered only to contributors who are not its owner.
        menu.findItem(R.id.section_remove_self_as_contributor)?.isVisible = section.isMagazine() && !ownProfile && isContributor
        // Blocking, reporting and muting are offered only on other users' profiles.
        val otherProfile = section.isProfile() && !ownProfile
        menu.findItem(R.id.section_block_user_toggle)?.isVisible = otherProfile
        menu.findItem(R.id.section_report_user)?.isVisible = otherProfile
        menu.findItem(R.id.section_mute_user)?.isVisible = otherProfile
        menu.findItem(R.id.section_flip_into)?.isVisible = !section.isProfile()
    }

    /** The last step of building a page: full bleed items take the header's height as padding. */
    fun finishLayout() {
        // Only full bleed pages with a header get the offset, and it is the plain action bar
        // height, not headerHeight().
        val headerHeight = if (headerView != null && fullBleed) resources.getDimensionPixelSize(R.dimen.action_bar_height) else 0
        for (itemView in itemViews) {
            // applyTopPadding lets an item place the offset itself; when it returns false, the
            // item's root view is padded instead, which sets its left, right and bottom padding to
            // 0.
            if (headerHeight > 0 && !itemView.applyTopPadding(headerHeight)) {
                itemView.getView().setPadding(0, headerHeight, 0, 0)
            }
        }
        // Full bleed items overlap the header, so the header is raised to be drawn and touched
        // above them.
        headerView?.bringToFront()
        requestLayout()
    }

    /** Counts the page's items as seen each time the page becomes the current one. */
    override fun setActive(active: Boolean): Boolean {
        val currentSection = section
        // The result tells whether anything was tracked: false when the page turns inactive or has
        // no section or tracker.
        if (!active || currentSection == null || usageTracker == null) {
            return false
        }
        // The tracker counts each item id once per visit, so returning to a page does not count
        // its items again.
        itemViews.forEachIndexed { index, itemView ->
            itemView.getItem()?.let { usageTracker.trackView(currentSection, it, index) }
        }
        return true
    }

    /**
     * Read on each call, so the areas follow rotation.
     */
    private fun isPortrait() = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    /**
     * A banner takes precedence over a profile header, which takes precedence over the plain
     * action bar height.
     */
    private fun headerHeight(): Int = when {
        headerProfileBanner -> resources.getDimensionPixelSize(R.dimen.section_page_profile_banner_height)
        headerProfile -> resources.getDimensionPixelSize(R.dimen.section_page_profile_header_height)
        else -> resources.getDimensionPixelSize(R.dimen.action_bar_height)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The page takes the full size offered, whatever the spec mode.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        val header = headerView
        var top = 0
        if (header != null) {
            // A header-only page gives the header the whole height; top then equals the height, so
            // the content height below clamps to 0 and the items measure at zero height.
            val headerHeight = if (headerOnly) height else headerHeight()
            header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY))
            // On full bleed pages the content starts at the top, under the header.
            if (!fullBleed) {
                top = headerHeight
            }
        }
        // No margin on full bleed pages, the larger full margin when set, else the item margin.
        // Example: a 1080x1920 page with a 168 px header and a 16 px margin gives a 1048x1720
        // content rectangle.
        val margin = if (fullBleed) 0 else if (fullMargin) fullMarginSize else itemMargin
        val contentWidth = (width - 2 * margin).coerceAtLeast(0)
        val contentHeight = (height - top - 2 * margin).coerceAtLeast(0)
        for (view in contentViews) {
            view.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY))
        }
        forEachItemArea(contentWidth, contentHeight) { view, _, _, areaWidth, areaHeight ->
            view.measure(MeasureSpec.makeMeasureSpec(areaWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(areaHeight, MeasureSpec.EXACTLY))
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val header = headerView
        var top = 0
        if (header != null) {
            // The header is placed at the top-left at its measured size.
            header.layout(0, 0, header.measuredWidth, header.measuredHeight)
            if (!fullBleed) {
                top = header.measuredHeight
            }
        }
        // A header-only page places nothing but the header; content and item views keep whatever
        // bounds they already had.
        if (headerOnly) {
            return
        }
        val margin = if (fullBleed) 0 else if (fullMargin) fullMarginSize else itemMargin
        val left = margin
        val contentTop = top + margin
        for (view in contentViews) {
            view.layout(left, contentTop, left + view.measuredWidth, contentTop + view.measuredHeight)
        }
        // Recomputed from the layout bounds in the same way onMeasure did from the spec, so the
        // areas match when the page is laid out at its measured size.
        val contentWidth = (r - l - 2 * margin).coerceAtLeast(0)
        val contentHeight = (b - t - top - 2 * margin).coerceAtLeast(0)
        forEachItemArea(contentWidth, contentHeight) { view, x, y, _, _ ->
            view.layout(left + x, contentTop + y, left + x + view.measuredWidth, contentTop + y + view.measuredHeight)
        }
    }

    /** Runs [block] for every item view with its area in pixels inside the content rectangle. */
    private inline fun forEachItemArea(contentWidth: Int, contentHeight: Int, block: (View, Int, Int, Int, Int) -> Unit) {
        // Areas are fractions of the content rectangle, one per item index; item views beyond the
        // last area are neither measured nor placed.
        val areas = group.template.getAreas(isPortrait())
        // Half the item margin comes off every side of each area, so neighbours end up a full
        // margin apart; a single item or a full bleed page gets no gap.
        val gap = if (fullBleed || itemViews.size < 2) 0 else itemMargin / 2
        itemViews.forEachIndexed { index, itemView ->
            val area = areas.getOrNull(index) ?: return@forEachIndexed
            // Example: an area at x 0.5 with width 0.5, in 1048 px wide content with a 16 px
            // margin, gives x = 524 + 8 = 532 and width = 524 - 16 = 508.
            val x = (area.getX(isPortrait()) * contentWidth).toInt()
            val y = (area.getY(isPortrait()) * contentHeight).toInt()
            val w = (area.getWidth(isPortrait()) * contentWidth).toInt()
            val h = (area.getHeight(isPortrait()) * contentHeight).toInt()
            block(itemView.getView(), x + gap, y + gap, (w - 2 * gap).coerceAtLeast(0), (h - 2 * gap).coerceAtLeast(0))
        }
    }

    /** Separator lines run along the inner edges of the areas. */
    override fun dispatchDraw(canvas: Canvas) {
        // Lines are drawn after the children, so they sit above the item views.
        super.dispatchDraw(canvas)
        if (!separatorVisible || alwaysHideSeparator || fullBleed || headerOnly || itemViews.size < 2) {
            return
        }
        val areas = group.template.getAreas(isPortrait())
        val top = headerView?.measuredHeight ?: 0
        // No full bleed check is needed here, because full bleed pages returned above.
        val margin = if (fullMargin) fullMarginSize else itemMargin
        val contentWidth = width - 2 * margin
        val contentHeight = height - top - 2 * margin
        for (index in 0 until itemViews.size) {
            val area = areas.getOrNull(index) ?: continue
            val right = area.getX(isPortrait()) + area.getWidth(isPortrait())
            val bottom = area.getY(isPortrait()) + area.getHeight(isPortrait())
            val areaLeft = margin + area.getX(isPortrait()) * contentWidth
            val areaTop = top + margin + area.getY(isPortrait()) * contentHeight
            // Lines go only on edges inside the page; comparing with 0.999 instead of 1 lets float
            // sums that land just below 1 count as reaching the edge.
            if (bottom < 0.999f) {
                // The line sits on the area's edge, in the middle of the gap to the next item.
                // Example: an area ending at 0.5 of 1720 px content, with a 168 px header and a 16
                // px margin, gets a line at y = 168 + 16 + 860 = 1044.
                val y = top + margin + bottom * contentHeight
                canvas.drawLine(areaLeft, y, areaLeft + area.getWidth(isPortrait()) * contentWidth, y, separatorPaint)
            }
            if (right < 0.999f) {
                val x = margin + right * contentWidth
                canvas.drawLine(x, areaTop, x, areaTop + area.getHeight(isPortrait()) * contentHeight, separatorPaint)
            }
        }
    }

    /**
     * The page's header: holds the section toolbar, which pages share through a pool.
     */
    class PageHeader(context: Context) : FrameLayout(context), HeaderView {
        /**
         * Changing the toolbar detaches the old one only if it is still this header's child, then
         * takes the new one out of whatever parent holds it, since a view can have only one
         * parent.
         */
        var toolbar: Toolbar? = null
            set(value) {
                val old = field
                field = value
                if (old != null && old.parent === this) {
                    // Calls super.removeView so that this class's removeView override does not
                    // re-enter the setter.
                    super.removeView(old)
                }
                value?.let {
                    (it.parent as? ViewGroup)?.removeView(it)
                    addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                }
            }

        init {
            setBackgroundColor(resources.getColor(R.color.section_page_header))
        }

        fun setTransparent(transparent: Boolean) {
            if (transparent) {
                setBackgroundColor(Color.TRANSPARENT)
            } else {
                setBackgroundColor(resources.getColor(R.color.section_page_header))
            }
        }

        /**
         * Keeps the toolbar field in step when the toolbar is removed from outside, for example by
         * another header's setter taking it.
         */
        override fun removeView(view: View) {
            super.removeView(view)
            if (view === toolbar) {
                toolbar = null
            }
        }

        /**
         * Dropping the toolbar detaches it, so it can be reused elsewhere.
         */
        override fun reset() {
            toolbar = null
        }

        override val view: View
            get() = this

        /**
         * Without a toolbar the title is dropped.
         */
        override fun setTitle(title: String) {
            toolbar?.title = title
        }
    }
}
