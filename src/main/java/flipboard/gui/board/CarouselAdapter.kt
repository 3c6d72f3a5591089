/*
 * Drives the home carousel pager: page 0 shows the user's cover stories, then comes one page per
 * favorite section, and the last page is a board creator. setFavorites rebuilds that page list and
 * the title strip, then notifies the pager, which calls getItemPosition, instantiateItem and
 * destroyItem; these keep viewCache, each page's sectionItemView and the current views in step. As
 * the pager's page-change listener, the adapter moves flip-page activation between boards,
 * refreshes stale sections and drives the header and creator-page transforms. As the title source
 * it supplies titles, images and offsets, re-read whenever a listed section's title changes.
 */
package flipboard.gui.board

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipPageDispatcher
import flipboard.gui.BottomNavFlag
import flipboard.gui.SwipeRefreshContainer
import flipboard.gui.bindDimensionPixelSize
import flipboard.gui.section.SectionPageView
import flipboard.io.FlipboardApi
import flipboard.model.Image
import flipboard.model.TopicInfo
import flipboard.model.sectionTitleBus
import flipboard.resources.R
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.clamp
import flipboard.toolbox.observeOnMain
import flipboard.util.ErrorReporter
import flipboard.util.Log
import flipboard.util.bindToLifecycle
import flipboard.util.bindToView
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class CarouselAdapter(
        private val activity: FlipboardActivity,
        viewPager: ViewPager,
        private val headerView: HomeCarouselHeaderView,
        private val slidingTitleLayout: SlidingTitleLayout,
        private var onCreateBoardClickListener: (TopicInfo) -> Unit,
        private val onSectionOpenListener: (Section, Float) -> Unit) :
        PagerAdapter(),
        ViewPager.OnPageChangeListener,
        SlidingTitleLayout.TitleSource {

    /**
     * Cover page first, favorite sections next, creator page last; with no favorites it holds just
     * the cover and creator pages. It is only replaced whole, by setFavorites.
     */
    var pages: List<CarouselPage> = emptyList()
    /**
     * Non-null only while a board is flipped past its first page, as set by the flip listeners in
     * instantiateItem; destroyItem clears it when that board's view goes away.
     */
    internal var currentSectionPage: SectionPageView? = null
    /**
     * BoardPage of the creator page's most recently created view, cleared when that view is
     * destroyed; onPageScrolled feeds it header and progress values.
     */
    var currentCarouselPage: BoardPage? = null
    /**
     * Selected pager position, changed only in onPageSelected; instantiateItem compares against it
     * to treat a page as the one on screen.
     */
    var currentPosition = 0
    /**
     * Stays false until the first non-empty favorites list arrives; until then setFavorites does
     * not re-select the current page.
     */
    var favoritesLoaded = false

    // Saved state for the page at the given position, handed to that page once when it is created.
    var pendingState: Pair<Int, Bundle?>? = null

    /**
     * Views by pager position: filled by instantiateItem and getItemPosition, removed by
     * destroyItem, cleared on every setFavorites.
     */
    private val viewCache = SparseArray<View>()
    /**
     * Actions to run once a non-empty favorites list has been set.
     */
    var pendingActions: List<() -> Unit> = emptyList()

    private val headerHeight by activity.bindDimensionPixelSize(R.dimen.home_carousel_header_height)
    private val headerBottomMargin by activity.bindDimensionPixelSize(R.dimen.home_carousel_header_bottom_margin)
    /**
     * The resource is chosen from the flag when the adapter is constructed, since the if
     * expression is the delegate's argument.
     */
    private val titleBarHeight by activity.bindDimensionPixelSize(if (BottomNavFlag.isBottomNavEnabled) {
        R.dimen.home_carousel_title_bar_height_for_bottom_nav_ui
    } else {
        R.dimen.home_carousel_title_bar_height
    })

    /**
     * Per-title offset reported by getItemOffset for every page but the last.
     */
    private val titleOffset by activity.bindDimensionPixelSize(R.dimen.home_carousel_sliding_title_offset)

    // Remote ids of the favorite sections, in the order of their pages.
    private var sectionIds: List<String> = emptyList()

    init {
        slidingTitleLayout.setPager(viewPager)
        viewPager.setOffscreenPageLimit(2)
        viewPager.addOnPageChangeListener(this)
        // Gives the pager its minimum two pages, cover and creator; favoritesLoaded is still
        // false, so no page is re-selected and pending actions stay queued.
        setFavorites(emptyList())
        // Only title changes of listed sections, cover included, reach the strip; the 200 ms
        // debounce turns a burst of changes into one reset on the main thread, ended with the
        // activity's lifecycle.
        sectionTitleBus.events()
                .filter {
                    sectionIds.contains(it.remoteid)
                }
                .debounce(200, TimeUnit.MILLISECONDS)
                .observeOnMain()
                .doOnNext {
                    slidingTitleLayout.setElements(this)
                }
                .bindToLifecycle(activity)
                .subscribe()

        // On the first DESTROY event every section page's view is destroyed; take(1) then
        // completes the chain.
        activity.lifecycle()
                .filter(DestroyEventFilter)
                .doOnNext {
                    for (page in pages) {
                        (page as? CarouselPage.SectionCarouselPage)?.sectionItemView?.destroy()
                    }
                }
                .take(1)
                .ignoreElements()
                .subscribe()
    }

    /**
     * Also makes the page's flip view the activity's active view; null clears it.
     */
    fun setCurrentSectionPage(page: SectionPageView?) {
        currentSectionPage = page
        activity.setActiveView(page?.flipView)
    }

    fun setFavorites(sectionList: List<Section>) {
        BoardLog.log.debug { "[setFavorites] ${sectionList.map { it.title }}" }
        // Each page gets as first argument the list size before its add, which is its own index;
        // e.g. three sections give sections 1 to 3 and creator 4, count 5. The cover's argument
        // comes from BoardLog.coverPosition() instead.
        pages = ArrayList<CarouselPage>(sectionList.size + 3).apply {
            add(CarouselPage.SectionCarouselPage(BoardLog.coverPosition(), FlipboardManager.instance.user.coverStories))
            for (section in sectionList) {
                add(CarouselPage.SectionCarouselPage(size, section))
            }
            // Rebuilt here so the title-bus filter in init follows the new favorites.
            sectionIds = sectionList.map {
                it.tocSection.remoteid
            }
            // The cover page's title comes with its feed as well.
            sectionIds = sectionIds + (get(0) as CarouselPage.SectionCarouselPage).section.tocSection.remoteid
            add(CarouselPage.CreatorItem(size))
        }
        BoardLog.log.debug { "               -> $pages" }
        // The strip is reset and the cache emptied before notifyDataSetChanged, which makes the
        // pager call getItemPosition on each live view against the new list.
        slidingTitleLayout.setElements(this)
        viewCache.clear()
        notifyDataSetChanged()
        // the board now at the current position is activated and fetched, as when it is selected
        if (favoritesLoaded) onPageSelected(currentPosition)

        // An empty list leaves pendingActions queued. Otherwise the queued list goes to
        // runWhenReady and is replaced by an empty one, so each action runs once through this
        // path, and later calls re-select the current page.
        if (sectionList.isNotEmpty()) {
            val pending = pendingActions
            FlipboardManager.instance.runWhenReady(RunAllActions(pending))
            pendingActions = emptyList()
            favoritesLoaded = true
        }
    }

    /**
     * The last position is always the creator page, since setFavorites appends it after every
     * section.
     */
    fun isLastPosition(position: Int): Boolean {
        return position == count - 1
    }

    override fun getCount(): Int {
        return pages.size
    }

    /**
     * Each returned view is its own pager key and carries the page entry as its tag, which
     * destroyItem and getItemPosition read back.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = pages[position]
        val v: View = when (item) {
            is CarouselPage.CreatorItem -> {
                // Create the view that allows creating boards.
                val carouselPage = BoardPage(activity, onCreateBoardClickListener)
                val layout = FrameLayout(container.context)
                layout.tag = item
                // Without bottom navigation the content is pushed below the header by its height
                // plus margin.
                if (!BottomNavFlag.isBottomNavEnabled) {
                    layout.setPadding(0, headerHeight + headerBottomMargin, 0, 0)
                }
                layout.addView(carouselPage.contentView)
                container.addView(layout)
                // Replaces any earlier creator BoardPage; onPageScrolled drives this one.
                currentCarouselPage = carouselPage
                layout
            }
            is CarouselPage.SectionCarouselPage -> {
                // Create the content of a section in the carousel
                val sectionPage = SectionPageView("home_carousel", true, item.section, null, false, false, true, true, currentPosition == position) { activity }
                // Stored on the entry so getSectionPage, onPageSelected and destroyItem can reach
                // this view.
                item.sectionItemView = sectionPage

                val refreshContainer = SwipeRefreshContainer(container.context)

                refreshContainer.tag = item
                refreshContainer.addView(sectionPage.flipView)
                // The spinner start offset clears the title bar and margin, plus the header when
                // bottom nav is off; e.g. header 120, margin 8, title bar 40 gives 168, or 48 with
                // bottom nav.
                val offset: Int
                if (BottomNavFlag.isBottomNavEnabled) {
                    offset = headerBottomMargin + titleBarHeight
                } else {
                    offset = headerHeight + headerBottomMargin + titleBarHeight
                }
                // The end offset is the start plus the pull-to-refresh dimension.
                refreshContainer.setProgressOffset(offset, offset + activity.resources.getDimensionPixelOffset(R.dimen.home_carousel_pull_to_refresh_offset))
                refreshContainer.setColorSchemeResources(R.color.brand_red)
                refreshContainer.setOnRefreshListener(ReloadListener(item))

                // Events stop when refreshContainer goes away; load-more events are dropped so
                // they never touch this spinner.
                item.section.itemEventBus.events()
                        .bindToView(refreshContainer)
                        .filter(NotLoadMoreFilter)
                        .observeOnMain()
                        .subscribe(RefreshStateUpdater(refreshContainer))

                container.addView(refreshContainer)

                // Forward the flip progress of the board on screen to the section open listener
                val isOnScreen = { getSectionPage(currentPosition) === sectionPage }
                sectionPage.flipView.setPageScrollListener { rawProgress, left, right ->
                    if (!isOnScreen()) return@setPageScrollListener
                    // snap progress values close to 0 or 1
                    var progress = rawProgress
                    // e.g. 0.0004 becomes 0 and 0.9996 becomes 1.
                    if (progress < 0.001) {
                        progress = 0f
                    } else if (progress > 0.999) {
                        progress = 1f
                    }
                    when {
                        // Progress is passed as is when right is 0 and inverted when left is 0,
                        // e.g. 0.3 becomes 0.7; if both are non-zero nothing is reported, and if
                        // both are 0 this first branch wins.
                        right == 0 -> onSectionOpenListener(item.section, progress)
                        left == 0 -> onSectionOpenListener(item.section, 1f - progress)
                    }
                }

                // Runs for every select callback, selected or not: leaving index 0 on screen
                // reports 1.0, and the active section page becomes this one for any index above 0,
                // else none.
                sectionPage.flipView.setPageSelectListener { index, selected ->
                    if (!selected && index == 0 && isOnScreen()) {
                        onSectionOpenListener(item.section, 1.0f)
                    }
                    setCurrentSectionPage(if (index > 0) sectionPage else null)
                }

                sectionPage.flipView.setBlockParentTouchesAfterFirstPage(true)
                // The saved state goes only to the page at its position and is then cleared, so it
                // is used once; other pages start with null.
                val state = pendingState?.takeIf { it.first == position }?.let {
                    pendingState = null
                    it.second
                }
                sectionPage.onCreate(state)
                // Only the page on screen fetches at creation; neighbours fetch when
                // onPageSelected reaches them.
                if (currentPosition == position) {
                    refreshIfStale(item.section)
                }
                refreshContainer
            }
        }
        BoardLog.log.debug { "[instantiateItem] $item : NEW (added at $position)" }
        viewCache.put(position, v)
        return v
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        viewCache.remove(position)
        val view = obj as View
        view.clearAnimation()
        container.removeView(obj)
        val tag = obj.getTag()
        BoardLog.log.debug { "[destroyItem] $tag : DESTROYED (was at $position)" }
        // Clearing it stops onPageScrolled driving a creator page that is gone.
        if (tag is CarouselPage.CreatorItem) {
            currentCarouselPage = null
        } else if (tag is CarouselPage.SectionCarouselPage) {
            // Notify only if it is the current page that we're destroying
            if (currentSectionPage === tag.sectionItemView) {
                // Reported and cleared before the view is destroyed below.
                onSectionOpenListener(tag.section, 1f)
                setCurrentSectionPage(null)
            }
            tag.sectionItemView?.destroy()
            // the page the view was moved onto (getItemPosition) lets it go too
            pages.forEach { if (it is CarouselPage.SectionCarouselPage && it.sectionItemView === tag.sectionItemView) it.sectionItemView = null }
            tag.sectionItemView = null
        }
        // Drops children still animating out so the removed page does not keep drawing.
        container.clearDisappearingChildren()
    }

    /**
     * Called by the pager for each live view after notifyDataSetChanged. viewType holds the
     * position the view was last at: if it equals the new index the result is POSITION_UNCHANGED,
     * otherwise it is updated and the new index returned; POSITION_NONE makes the pager destroy
     * the view.
     */
    override fun getItemPosition(obj: Any): Int {
        val item = (obj as View).tag as CarouselPage
        val position: Int
        if (item is CarouselPage.CreatorItem) {
            // The creator page must always be last
            position = count - 1
            // e.g. going from no favorites to three moves the creator from 1 to 4, so 4 is stored
            // and returned.
            viewCache.put(position, obj)
            if (item.viewType != position) {
                BoardLog.log.debug { "[getItemPosition] $item : ${item.viewType} -> $position" }
                item.viewType = position
            } else {
                BoardLog.log.debug { "[getItemPosition] $item : UNCHANGED" }
                return PagerAdapter.POSITION_UNCHANGED
            }
        } else {
            val ref = item as CarouselPage.SectionCarouselPage
            // No error report here: a removed favorite is an expected case.
            position = findSectionPosition(ref.section.tocSection.remoteid, false)
            if (position == PagerAdapter.POSITION_NONE) {
                BoardLog.log.debug { "[getItemPosition] $item : REMOVED" }
                return PagerAdapter.POSITION_NONE
            } else {
                viewCache.put(position, obj)
                val existing = pages[position] as CarouselPage.SectionCarouselPage
                // a page of another section object (another user's, after sign-out) is made anew
                if (existing.section !== ref.section) return PagerAdapter.POSITION_NONE
                // When the rebuilt list holds a new entry for the same section, the live view is
                // moved onto it so getSectionPage and destroyItem find it there.
                if (existing !== item) {
                    existing.sectionItemView = ref.sectionItemView
                }
            }
            // e.g. a section whose view was at 2 and now sits at 1 returns 1.
            if (item.viewType != position) {
                BoardLog.log.debug { "[getItemPosition] $item : ${item.viewType} -> $position" }
                item.viewType = position
            } else {
                BoardLog.log.debug { "[getItemPosition] $item : UNCHANGED" }
                return PagerAdapter.POSITION_UNCHANGED
            }
        }
        return position
    }

    /**
     * instantiateItem returns the view itself as the key.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    override fun canEllipsize(position: Int): Boolean {
        return isLastPosition(position)
    }

    override fun isDisabled(position: Int): Boolean {
        // The creator title is disabled only in US locales.
        return FlipboardManager.instance.isUsLocale && isLastPosition(position)
    }

    override fun getImage(position: Int): Image? {
        val item = pages[position]
        if (item is CarouselPage.SectionCarouselPage) {
            return item.section.metadata.mastheadLogoDark
        }
        return null
    }

    override fun getTitle(position: Int): CharSequence {
        val item = pages[position]
        if (item is CarouselPage.CreatorItem) {
            // The creator title text differs between US and other locales.
            return FlipboardManager.instance.context.getString(if (FlipboardManager.instance.isUsLocale) R.string.find_your_passion_title else R.string.find_your_passion_title_intl)
        } else {
            // Section titles are uppercased; an untitled section shows a single placeholder
            // character.
            return (item as CarouselPage.SectionCarouselPage).section.title?.uppercase() ?: "\u2026"
        }
    }

    override fun getTitleCount(): Int {
        return count
    }

    override fun getItemOffset(position: Int): Int {
        return if (isLastPosition(position)) 0 else titleOffset
    }

    fun getSection(position: Int): Section? {
        // position must be within pages; the creator page gives null.
        val item = pages[position]
        return if (item is CarouselPage.SectionCarouselPage) {
            item.section
        } else {
            null
        }
    }

    fun findSectionPosition(sectionId: String, reportMissing: Boolean = true): Int {
        // Linear scan returning the first section page, cover included, whose section has the id.
        // When none matches it optionally reports an error with both page lists and returns
        // POSITION_NONE, which getItemPosition passes straight to the pager.
        for ((index, item) in pages.withIndex()) {
            if (item is CarouselPage.SectionCarouselPage && item.section.hasId(sectionId)) {
                return index
            }
        }
        if (reportMissing) {
            ErrorReporter.report(RuntimeException("Section not found in Home Carousel"),
                    "Looking for section: $sectionId,\nCurrent pages in adapter: $pages,\nCurrent pages in model: ${FlipboardApi.currentPages()}")
        }
        return PagerAdapter.POSITION_NONE
    }

    /**
     * Returns SectionPageView rendering given position, or null if the view is not created yet.
     */
    fun getSectionPage(position: Int): SectionPageView? {
        // getOrNull makes out-of-range positions give null rather than throw.
        val item = pages.getOrNull(position) as? CarouselPage.SectionCarouselPage
        return item?.sectionItemView
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val carouselPosition = position + positionOffset
        // compressFactor is count - 2, the last section page, so headerProgress rises from 0 to 1
        // across the swipe to the creator page; e.g. count 5 at position 3 with offset 0.25 gives
        // 3.25 - 3 = 0.25.
        val compressFactor = count - 1 - 1f
        val headerProgress = if (carouselPosition > compressFactor) {
            carouselPosition - compressFactor
        } else {
            0f
        }
        HomeCarouselHeaderView.updateProgress(headerView, headerProgress)
        // Update position of title bar and title.
        slidingTitleLayout.applyHeaderTransform(headerProgress, currentCarouselPage?.headerScale ?: 1f, currentCarouselPage?.headerTranslation ?: 0f)
        // Same ramp, clamped to 0..1: 3.25 + 1 - 4 = 0.25 in that example.
        val pageProgress = clamp(carouselPosition + 1 - (count - 1), 0f, 1f)
        currentCarouselPage?.setProgress(pageProgress)
    }

    override fun onPageSelected(position: Int) {
        // Deactivates the flip page at the old position before activating the new one.
        // setFavorites calls this with the same position after a rebuild, which re-activates the
        // view now at that index and checks its section for staleness.
        val currentItem = pages.getOrNull(currentPosition)
        if (currentItem is CarouselPage.SectionCarouselPage) {
            FlipPageDispatcher.setActiveRecursive(currentItem.sectionItemView?.flipView?.currentView, false)
        }
        currentPosition = position
        val selectedItem = pages.getOrNull(currentPosition)
        if (selectedItem is CarouselPage.SectionCarouselPage) {
            FlipPageDispatcher.setActiveRecursive(selectedItem.sectionItemView?.flipView?.currentView, true)
            refreshIfStale(selectedItem.section)
        }
    }

    /** The board on screen fetches its section when it was never fetched or is out of date. */
    private fun refreshIfStale(section: Section) {
        // Skipped while a fetch is already running, so selecting or creating a page never starts a
        // second one.
        if (section.needsUpdate() && !section.isFetching) {
            FeedUpdater.refreshSection(section, true)
        }
    }

}

// Writes a debug message; the message is only built when the log is enabled.
private inline fun Log.debug(message: () -> String) {
    if (enabled) {
        // The main log uses the bare tag; any other log appends its name after a colon.
        val tag = if (this === Log.main) Log.LOGTAG else Log.LOGTAG + ": " + name
        android.util.Log.d(tag, message())
    }
}
