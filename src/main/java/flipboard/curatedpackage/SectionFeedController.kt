/*
 * Builds the section feed screen and keeps it in step with a Section. It inflates the phone or
 * tablet layout, wires the toolbar buttons and sets a PackageAdapter on a vertical RecyclerView.
 * Section events arrive on the main thread and change the adapter's list directly: a non-cached
 * Cached event clears it, each new item appends rows, and each update adds an actions row. Clicks,
 * scroll-idle impressions, foreground events and time-spent events all update the shared
 * sectionState. Every subscription is tied to a view through ViewUtil.bindToView, and the first
 * refresh is started only after the event subscriptions exist.
 */
package flipboard.curatedpackage

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.section.ItemActionMenus
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.SectionUsageTracker
import flipboard.gui.section.openItem
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.FranchiseItem
import flipboard.model.ValidItem
import flipboard.model.toValidItem
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.Section.SectionEvent
import flipboard.toolbox.AppState
import flipboard.toolbox.RxUtil
import flipboard.toolbox.messaging.EmptySubscriber
import flipboard.util.ItemActionLauncher
import flipboard.util.ViewUtil
import rx.functions.Action1
import rx.functions.Func1

/**
 * Coordinates the various views on the section feed surface and acts as a mediator between the
 * section handler and PackageAdapter.
 */
class SectionFeedController(activity: FlipboardActivity, val section: Section, var navFrom: String) {

    /**
     * Set by item, author and share clicks; URL, overflow, flip and load-more actions leave it
     * unchanged.
     */
    public var hasUserInteracted: Boolean = false

    /**
     * Set when a tap opens an item or an author inside the app, so the coming pause only pauses
     * the usage session (the user comes back to this feed); the activity clears it.
     */
    var pauseUsageOnly: Boolean = false

    /** Tracks section impressions.  */
    val sectionState = SectionUsageTracker(true)

    /**
     * Handles actions on package "feed" section items.
     */
    private val actions = object : FeedActionHandler {
        // Opens the item from this section and records both the interaction and the open.
        override fun onItemClick(item: ValidItem, itemView: View) {
            hasUserInteracted = true
            pauseUsageOnly = true
            // The usage count is read and set back incremented; for example, 3 items opened
            // becomes 4.
            sectionState.setItemsOpened(sectionState.usage.itemsOpened + 1)
            openItem(item, section, 0, activity, false, itemView, "layout")
        }

        override fun onAuthorClick(link: FeedSectionLink) {
            hasUserInteracted = true
            pauseUsageOnly = true
            // Turns the author link into a section address and launches that section from this
            // activity.
            val address = SectionNavigator.forSectionLink(link, null, null)
            address.launchSection(activity, "layout", 0, null)
        }

        // Hands the URL to whatever app handles ACTION_VIEW; neither interaction flag is touched.
        override fun onUrlClick(url: String) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            activity.startActivity(intent)
        }

        // rootView is declared after this object, but it is only read when a click happens, after
        // construction has finished.
        override fun onOverflowClick(item: FeedItem, overflowButton: View, itemView: View) {
            ItemActionMenus.showItemOverflowMenu(
                    activity,
                    overflowButton,
                    item,
                    section,
                    itemView,
                    rootView,
                    R.color.true_black,
                    true
            )
        }

        override fun onShareClick() {
            hasUserInteracted = true
            ItemActionLauncher.share(activity, section, "layout")
        }

        override fun onFlipClick() {
            ItemActionLauncher.flip(activity, section, "layout", R.color.true_black)
        }

        // Asks the section for more items.
        override fun onLoadMore() {
            FeedUpdater.loadMore(section)
        }
    }

    /**
     * The same manager is passed to the adapter and set on the RecyclerView in init.
     */
    private val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
    val feedAdapter = PackageAdapter(layoutManager, actions)

    /**
     * Inflated with a null parent, so the XML root's layout params are not applied; the lint
     * warning about that is suppressed.
     */
    @SuppressLint("InflateParams")
    val rootView: View = run {
        val inflater = LayoutInflater.from(activity)
        val layoutId = if (FlipboardManager.instance.isTablet)
            R.layout.package_feed_tablet else R.layout.package_feed
        inflater.inflate(layoutId, null)
    }

    init {
        // The back button just finishes the activity, with no usage bookkeeping here.
        rootView.findViewById<View>(R.id.package_feed_back_button).setOnClickListener(ActivityFinishListener(activity))
        rootView.findViewById<View>(R.id.package_feed_share_button).setOnClickListener { actions.onShareClick() }
        rootView.findViewById<View>(R.id.package_feed_flip_button).setOnClickListener { actions.onFlipClick() }

        val recyclerViewWrapper = rootView.findViewById<ActivePageRecyclerViewWrapper>(R.id.package_feed_recyclerview_wrapper)
        val recyclerView = recyclerViewWrapper.recyclerView
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = feedAdapter
        // Impressions are logged only once scrolling settles, not on every scroll frame.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    trackImpressions(feedAdapter.getVisibleItems())
                }
            }
        })

        /** Trigger an impression report when the app gains focus  */
        AppState.events()
                .filter(ForegroundStatePredicate())
                .doOnNext(Action1<AppState.Event> {
                    // Usage is sent only while the tracked session is active; an inactive session
                    // also leaves navFrom unchanged.
                    if (sectionState.usage.isActive) {
                        SectionUsageTracker.sendUsage(sectionState, section, navFrom)
                        navFrom =  "background" // Use "background" for all foreground events (except the first one).
                    }
                })
                .let { ViewUtil.bindToView(it, recyclerView).subscribe() }

        // Time-spent events for every section pass through here and are filtered to this section's
        // remote id. Each event's position is added to itemTimeSpent; for example, 120 plus an
        // event of 30 gives 150.
        SectionUsageTracker.events()
                .filter(Func1 { it.sectionId == section.meta.remoteid })
                .doOnNext(Action1 { sectionState.setItemTimeSpent(sectionState.usage.itemTimeSpent + it.position) })
                .let { ViewUtil.bindToView(it, recyclerView).subscribe() }

        val swipeRefreshLayout = recyclerViewWrapper.swipeRefreshLayout
        swipeRefreshLayout.setColorSchemeResources(R.color.brand_red)
        // A pull-to-refresh asks FeedUpdater to refresh this section; the spinner is hidden again
        // by the Updated or Idle events.
        swipeRefreshLayout.setOnRefreshListener { FeedUpdater.refreshSection(section, false) }

        // Events are moved to the main thread before they touch the adapter, because RecyclerView
        // adapters must be changed on the UI thread.
        section.itemEventBus.events()
                .let { RxUtil.observeOnMain(it) }
                .doOnNext(Action1<SectionEvent> {
                    if (it is SectionEvent.Cached) {
                        // Only a Cached event with fromCache false empties the rows and redraws
                        // everything; one served from cache leaves the rows as they are.
                        if (!it.fromCache) {
                            feedAdapter.items.clear()
                            feedAdapter.notifyDataSetChanged()
                        }
                    } else if (it is SectionEvent.Updated) {
                        // Hide the spinner
                        swipeRefreshLayout.isRefreshing = false

                        // An actions row is appended on every Updated event while showActions is
                        // true. The size read before the add is the new row's index; with 12 rows,
                        // it is inserted at 12.
                        if (section.showActions) {
                            // Add actions item at the end of the feed.
                            val itemCount = feedAdapter.items.size
                            feedAdapter.items.add(ActionsItem())
                            feedAdapter.notifyItemInserted(itemCount)
                        }

                        // Record impressions for the visible rows.
                        trackImpressions(feedAdapter.getVisibleItems())
                    } else if (it is SectionEvent.Idle) {
                        // Hide the spinner
                        swipeRefreshLayout.isRefreshing = false
                    } else if (it is Section.SectionItemEvent.NewItem) {
                        // Items that toValidItem cannot convert come back null and add no rows.
                        val item = it.item.toValidItem()
                        if (item != null) {
                            val itemCount = feedAdapter.items.size
                            var numberItemsInserted = 0
                            val adapterItems = feedAdapter.items
                            // A franchise expands into a group header followed by one row for each
                            // content item that createItem accepts.
                            if (item is FranchiseItem) {
                                adapterItems.add(GroupHeaderItem(item))
                                numberItemsInserted++
                                var number = 1
                                // numbered is a nullable Boolean, so null counts as not numbered.
                                val isNumbered = item.numbered == true
                                for (contentItem in item.items) {
                                    // The number only advances for rows actually created, so a
                                    // skipped item leaves no gap. If the second of three items
                                    // yields null, the rows are numbered 1 and 2.
                                    val packageItem = PackageAdapter.createItem(contentItem, item, if (isNumbered) number else null)
                                    if (packageItem != null) {
                                        // An item has actually been created
                                        adapterItems.add(packageItem)
                                        number++
                                        numberItemsInserted++
                                    }
                                }
                            } else {
                                val packageItem = PackageAdapter.createItem(item, null, null)
                                if (packageItem != null) {
                                    // An item has actually been created
                                    adapterItems.add(packageItem)
                                    numberItemsInserted++
                                }
                            }

                            // Some rows have been added: notify the adapter.
                            if (numberItemsInserted > 0) {
                                // One range notification covers the header and all children,
                                // starting at the size read before any add. For example, 10 rows
                                // plus a header and 3 children inserts 4 rows at 10.
                                feedAdapter.notifyItemRangeInserted(itemCount, numberItemsInserted)
                            }
                        }
                    }
                })
                .let { ViewUtil.bindToView(it, rootView).subscribe(EmptySubscriber()) }

        // The refresh starts only after every subscriber is attached, so its events reach the
        // handlers above. The spinner shows only when refreshSection returns true.
        swipeRefreshLayout.isRefreshing = FeedUpdater.refreshSection(section, false)
    }

    /**
     * Logs an impression for each valid item row among the given rows and marks the end as reached
     * when the actions row is among them. Any other row kind is ignored.
     */
    fun trackImpressions(rows: List<PackageItem>) {
        for (row in rows) {
            if (row is ValidPackageItem<*>) {
                sectionState.logItemImpression(section, row.item.legacyItem, navFrom)
            } else if (row is ActionsItem) {
                sectionState.usage.reachedEnd = true
            }
        }
    }

    /**
     * Callbacks the view holders call for user actions, such as the header's author click. The
     * controller's actions object is the implementation handed to the adapter.
     */
    interface FeedActionHandler {
        fun onItemClick(item: ValidItem, itemView: View)
        fun onAuthorClick(link: FeedSectionLink)
        fun onUrlClick(url: String)
        fun onOverflowClick(item: FeedItem, overflowButton: View, itemView: View)
        fun onLoadMore()
        fun onShareClick()
        fun onFlipClick()
    }
}
