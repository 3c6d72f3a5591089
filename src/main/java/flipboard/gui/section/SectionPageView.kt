package flipboard.gui.section

import android.content.Intent
import android.database.DataSetObserver
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import com.jakewharton.rxbinding.view.RxView
import com.trello.rxlifecycle.android.ActivityEvent
import flipboard.abtest.testcase.BottomNavTest
import flipboard.activities.ActivityHost
import flipboard.activities.AudioPlayerActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.core.R
import flipboard.flip.FlipPageDispatcher
import flipboard.flip.FlipView
import flipboard.gui.DialogUtil
import flipboard.gui.GroupInviteView
import flipboard.gui.SimpleDialog
import flipboard.gui.board.BoardSwitcher
import flipboard.gui.board.BottomSheetTransformer
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.MagazineEditor
import flipboard.gui.community.JoinCommunityPrompt
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.DialogListener
import flipboard.home.SearchOpener
import flipboard.io.FavoritesManager
import flipboard.io.FlipModes
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.AccountPrompts
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.OfflineSync
import flipboard.service.PageFlipTracker
import flipboard.service.ConfigManager
import flipboard.service.Section
import flipboard.service.SectionFetcher
import flipboard.service.User
import flipboard.toolbox.AppStateHelper
import flipboard.toolbox.DimensionUtils
import flipboard.toolbox.Format
import flipboard.toolbox.RxUtil
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker2
import flipboard.util.ActivityUtils
import flipboard.util.ErrorReporter
import flipboard.util.HappyUserTracker
import flipboard.util.ImageLoader
import flipboard.util.ItemActionLauncher
import flipboard.util.Log
import flipboard.util.ViewUtil
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.functions.Action1
import rx.functions.Func1
import rx.schedulers.Schedulers
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Wraps the section's FlipView and all its business logic. Uses SectionViewAdapter and SectionPaginator
 * to populate the pages with data. All glue logic between the various business logic parts is contained
 * in this class.
 */
class SectionPageView(
        // parameters
        private val originalNavFrom: String,
        private val fromCache: Boolean,
        val section: Section,
        private val activity: ActivityHost?,
        private val allowRefresh: Boolean,
        private val showHeader: Boolean,
        paginatorOption: Boolean,
        private val enableAds: Boolean,
        private var isVisible: Boolean,
        // lambda param
        private val getActivity: () -> FlipboardActivity?) : Toolbar.OnMenuItemClickListener, View.OnClickListener {

    /**
     * Secondary constructor that fixes allowRefresh to true, paginatorOption to false, enableAds
     * to false and isVisible to true. A page built this way starts visible, shows no ads and
     * activates usage tracking as soon as onCreate runs.
     */
    constructor(originalNavFrom: String, fromCache: Boolean, section: Section, activity: ActivityHost?, showHeader: Boolean,
                getActivity: () -> FlipboardActivity?)
            : this(originalNavFrom, fromCache, section, activity, true, showHeader, false, false, true, getActivity)

    /**
     * Assigned only in onCreate. Until then the paginator's group callback finds it null and drops
     * the update, and the scrubber's right label does nothing.
     */
    var pagerAdapter: SectionViewAdapter? = null
    /**
     * Read only inside onCreate, so it must be set before onCreate is called for the start
     * overflip view to be installed.
     */
    var showPullToRefresh: Boolean = false
    /**
     * True between activate and deactivate. It gates the app foreground/background handler and
     * decides whether destroy still has to deactivate.
     */
    private var isActive: Boolean = false
    private val paginatorArgs: Bundle
    val contentView: View

    /**
     * Holds the subscriptions created in onCreate. destroy unsubscribes every one of them and
     * empties the list.
     */
    private val subscriptions = ArrayList<Subscription>()
    /**
     * Guards usage tracking with compareAndSet, so start and stop each run once per transition.
     * This matters even when activate/deactivate on the caller's thread and app-state events on
     * the io scheduler both try the same transition.
     */
    private val isTracking = AtomicBoolean(false)

    /**
     * Collects flips, opens and items seen for this section. It is also handed to the adapter,
     * which bumps the flip count through its own callback.
     */
    var usageTracker: SectionUsageTracker = SectionUsageTracker()

    /**
     * Starts as originalNavFrom and is passed to the adapter and to usageTracker.start.
     * stopUsageTracking replaces it with the source the next session should report.
     */
    private var navFrom: String = originalNavFrom
    /**
     * Non-null only when the scrubber layout was inflated in init; otherwise every scrubber call
     * below is skipped.
     */
    val scrubber: SectionScrubber?
    val flipView: FlipView
    var paginator: SectionPaginator
    private val flipListener: FlipView.OnFlipStateChangedListener
    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener

    /**
     * Builds the paginator first, because the scrubber, flip and layout listeners created below
     * all read it. The content view is chosen in the same block: either a layout holding a
     * FlipView plus a scrubber, or a bare FlipView.
     */
    init {
        this.paginatorArgs = Bundle(1).apply {
            putString("flipboard_nav_from", "layout")
        }
        // Each new group list from the paginator replaces the adapter's groups and notifies
        // observers. The flip view, and through the observer registered in onCreate the scrubber
        // page count, follow the paginator this way.
        paginator = SectionPaginator(this.section, { groups ->
            pagerAdapter?.let {
                it.groups = groups
                it.notifyDataSetChanged()
            }
        }, paginatorOption, getActivity, this.enableAds, originalNavFrom)
        // initFlipView
        val activity = getActivity()
        val pageView: FlipView
        // Scrubber mode wires both directions. Page changes move the scrubber, and dragging it
        // flips without animation. The left label jumps animated to page 0, the right label to the
        // adapter's last page; for example, with 10 pages it flips to 9.
        if (FlipboardManager.instance.isScrubberEnabled()) {
            contentView = View.inflate(activity, R.layout.section_with_scrubber, null)
            pageView = contentView.findViewById(R.id.section_view_flipview) as FlipView
            val scrubberView = contentView.findViewById(R.id.section_view_scrubber) as SectionScrubber
            scrubber = scrubberView
            pageView.addOnPageChangeListener(object : FlipView.OnPageChangeListener {
                override fun onPageChanged(position: Int, fromUser: Boolean) {
                    scrubber?.setPosition(position)
                }
            })
            scrubberView.setScrubberListener(object : SectionScrubber.OnScrubListener {
                override fun onScrub(page: Int) {
                    pageView.flipTo(page, false)
                }
            })
            scrubberView.setLeftLabelClick(View.OnClickListener {
                pageView.flipTo(0, true)
            })
            scrubberView.setRightLabelClick(View.OnClickListener {
                pagerAdapter?.let { pager ->
                    pageView.flipTo(pager.getCount() - 1, true)
                }
            })
            // The audio control opens the audio player screen from the activity captured when init
            // ran, and only if that activity was non-null.
            scrubberView.setAudioControlClickListener(View.OnClickListener {
                if (activity != null) {
                    activity.startActivity(Intent(activity, AudioPlayerActivity::class.java))
                }
            })
        } else {
            scrubber = null
            pageView = FlipView(activity!!)
            contentView = pageView
        }
        // For ad-enabled cover stories only, this waits for the first layout change after the
        // paginator holds a regular group. It then adds trace attributes once, because of take(1):
        // the load source, which navigation UI variant is active and the favorite count.
        if (enableAds && this.section.isCoverStories()) {
            RxView.layoutChanges(pageView).filter(Func1 { _: Any? ->
                paginator.hasRegularGroup()
            }).observeOn(AndroidSchedulers.mainThread()).take(1).doOnEach {
                HomeCarouselActivity.addTraceAttributes {
                    putAttribute("content_source", paginator.loadSource)
                    putAttribute("ui_type", if (BottomNavTest.isBottomNavUiEnabled()) "Bottom Nav" else "Original Carousel")
                    putAttribute("favorite_count", FavoritesManager.favoriteCount().toString())
                }
            }.subscribe()
        }
        // Keeps two pages on each side of the current one built off screen.
        pageView.setOffscreenPageLimit(2)
        flipView = pageView

        // initFlipListener
        flipListener = object : FlipView.OnFlipStateChangedListener {
            override fun onFlipStateChanged(state: FlipView.FlipState) {
                if (state == FlipView.FlipState.IDLE) {
                    val index = flipView.currentItem
                    // Logs through the platform logger with a tag that carries the paginator log's
                    // name, unless that log is the main one.
                    val pageLog = paginatorLog
                    if (pageLog.isEnabled) {
                        val tag = if (pageLog == Log.main) Log.tag else Log.tag + ": " + pageLog.name
                        android.util.Log.d(tag, "Landed on page $index")
                    }
                    // getOrNull skips all ad work when the settled index has no group yet, such as
                    // a trailing overflip page.
                    val group = paginator.groups.getOrNull(index)
                    if (group != null) {
                        // The ad is looked up in priority order. First the group's own ad, then
                        // the first item carrying a flint ad, then the group info item's flint ad.
                        // The first non-null one wins.
                        var adData: Ad? = group.ad?.ad
                        if (adData == null) {
                            adData = group.items.firstOrNull { it.getFlintAd() != null }?.getFlintAd()
                        }
                        if (adData == null) {
                            adData = group.info?.item?.getFlintAd()
                        }
                        val adLog = paginatorLog
                        if (adLog.isEnabled) {
                            val tag = if (adLog == Log.main) Log.tag else Log.tag + ": " + adLog.name
                            android.util.Log.d(tag, "Ad here: ${adData?.ad_id}")
                        }
                        // Reports the landing with the page index, the ad found (possibly null)
                        // and the group's item count.
                        paginator.adManager.onPageLanded(index, adData, group.items.size, null)
                        // Logs an impression for each child item of the info item that has an
                        // impression value, and then one for the info item's own ad, if it has an
                        // impression value.
                        group.info?.item?.apply {
                            // report impressions of the group's ad items
                            getItems()?.filter { it.getFlintAd()?.impressionValue != null }?.map {
                                FLAdManager.logImpression(it.getFlintAd()?.impressionValue, FLAdManager.ImpressionEvent.IMPRESSION, null, false)
                            }
                            getFlintAd()?.impressionValue?.let {
                                FLAdManager.logImpression(it, FLAdManager.ImpressionEvent.IMPRESSION, null, false)
                            }
                        }
                    }

                    paginator.onPageIdle()

                    // A follow-discovery page is placed only after the configured minimum interval
                    // has passed since one was last shown. The interval comes in seconds and is
                    // converted to milliseconds; for example, 3600 means 3,600,000 ms after the
                    // stored time.
                    if (System.currentTimeMillis() > paginator.section.getMeta().getLastShownFollowDiscoveryTimeMillis() + TimeUnit.SECONDS.toMillis(ConfigManager.getConfig().FollowDiscoveryInjectionMinimumRefreshInterval.toLong())) {
                        paginator.placeFollowPage(index)
                    }
                    paginator.loadMoreIfNeeded()
                    // End of feed counts only when all four hold: the event was not yet logged,
                    // the user sits on the last group, no ungrouped items are waiting and the
                    // section is not fetching. For example, with 12 groups this fires at index 11.
                    if (!paginator.endOfFeedLogged && index == paginator.groups.size - 1 && paginator.ungroupedItems.isEmpty() && !paginator.section.isFetching()) {
                        paginator.section.let {
                            val event = UsageTracker2.createSectionEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.end_of_feed, it)
                            event.set(UsageEvent.CommonEventData.page_num, paginator.groups.size)
                            // Topic feeds that have a root topic report that root topic as the
                            // section id, instead of the id the event was created with.
                            if (it.tocSection.getFeedType() == Section.FEED_TYPE_TOPIC && it.getMeta().getRootTopic() != null) {
                                event.set(UsageEvent.CommonEventData.section_id, it.getMeta().getRootTopic())
                            }
                            // The method field tells a failed load-more, shown as tap to reload,
                            // apart from a feed that simply has nothing more.
                            event.set(UsageEvent.CommonEventData.method, if (it.loadMoreFailed) "tap_to_reload" else "never_load_more")
                            // number_items counts the user's sections other than cover stories;
                            // tap_count carries this section's item count.
                            event.set(UsageEvent.CommonEventData.number_items, FlipboardManager.instance.user.sections.count { !it.isCoverStories() })
                            event.set(UsageEvent.CommonEventData.tap_count, it.items.size)
                            event.submit()
                        }
                        // Setting the flag stops later idle states on the same last page from
                        // submitting the event again.
                        paginator.endOfFeedLogged = true
                    }
                }
            }
        }
        // Registered here and removed in destroy.
        flipView.addOnFlipStateChangedListener(flipListener)
        // initDefaultList
        flipView.addOnPageChangeListener(object : FlipView.OnPageChangeListener {
            override fun onPageChanged(position: Int, fromUser: Boolean) {
                paginator.let {
                    // pageIndex is set before onFlippedTo and onFlipped run, and the near-end
                    // check below reads it.
                    it.pageIndex = position
                    it.onFlippedTo(position)
                    it.onFlipped()
                    // Insert the rate-me card when the tracker asks for it
                    if (position > 0 && HappyUserTracker.shouldShowRateMe()) {
                        FeedItem().apply {
                            type = "synthetic-rate-me"
                            id = "synthethic-rate-me-" + System.currentTimeMillis()
                        }.let {
                            paginator.paginateItems(listOf(it) + paginator.ungroupedItems)
                            FlipboardManager.instance.sharedPreferences.edit()
                                    .putInt(HappyUserTracker.PREF_RATE_ME_SESSION, FlipboardManager.instance.sessionCount)
                                    .putLong(HappyUserTracker.PREF_RATE_ME_TIME, System.currentTimeMillis()).apply()
                        }
                    }
                    // Load more when close to the end of the list
                    if (paginator.groups.size - paginator.pageIndex <= 2) {
                        paginator.loadMoreIfNeeded()
                    }
                }
                // Every page change, user-driven or not, adds one to the flip count.
                usageTracker.setFlipCount(usageTracker.usage.flipCount + 1)
                PageFlipTracker.onPageFlipped(position, paginator.groups)

                // Landing on position 1 in a section that contains a cover item means the user has
                // just flipped past the cover.
                if (position == 1 && section.items.any { it.isSectionCover() }) {
                    SectionHelper.onFlippedPastCover(ViewUtil.activityOf(flipView), section)
                }
            }
        })

        // Relays the flip view's size to the paginator only when width or height actually changed,
        // so repeated layout passes cost nothing. The relayout is deferred through the completion
        // of an empty observable rather than done inside the layout callback.
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val width = flipView.getWidth()
            val height = flipView.getHeight()
            paginator.let {
                if (it.containerWidth != width || it.containerHeight != height) {
                    it.containerWidth = width
                    it.containerHeight = height
                    RxUtil.ioToMain(Observable.empty<Any>()).doOnCompleted(Action0 { it.relayoutGroups() }).subscribe()
                }
            }
        }
    }

    /**
     * Does nothing when the visibility is unchanged. Otherwise it pushes the active state down the
     * view tree. With immediate set, it skips activate/deactivate, so paginator.entered and usage
     * tracking stay as they were; for example, setVisible(false, true) keeps the session running.
     */
    fun setVisible(v: Boolean, immediate: Boolean) {
        if (this.isVisible != v) {
            this.isVisible = v
            FlipPageDispatcher.setActiveRecursive(contentView, v)
            if (!immediate) {
                if (v) activate() else deactivate()
            }
        }
    }

    /**
     * Builds the adapter, overflip pages and all subscriptions. Everything here is skipped when
     * getActivity returns null. Subscriptions added here are released by destroy.
     */
    fun onCreate(savedInstanceState: Bundle?) {
        // The header opens nothing for cover stories. Community groups get the board switcher and
        // all other sections the section switcher.
        val headerClickListener = View.OnClickListener {
            if (!section.isCoverStories()) {
                getActivity()?.let {
                    if (section.isCommunityGroup()) {
                        BoardSwitcher.show(it, section, "fast_section_switcher")
                    } else {
                        SectionSwitcher(it, section).show()
                    }
                }
            }
        }
        // initPagerAdapter
        getActivity()?.let { context ->
            val adapter = SectionViewAdapter(context, section, this@SectionPageView, this@SectionPageView, headerClickListener,
                    { usageTracker.setFlipCount(usageTracker.usage.flipCount + 1) }, navFrom, fromCache, allowRefresh, showHeader, usageTracker, enableAds)
            adapter.apply {
                pagerAdapter = this
                // The paginator is restored from the bundle saved by saveState, or from null,
                // before the adapter is attached. A breadcrumb is added only when a saved bundle
                // exists.
                paginator.restoreState(savedInstanceState?.getBundle("paginator")?.let {
                    FlipboardManager.instance.debugInfo.breadcrumbs.add("restore_state_for_${section.tocSection.getRemoteid()}")
                    it
                })
                flipView.setAdapter(this)

                // Bundle.getInt yields 0 for a missing key, so any saved state selects a page. An
                // out-of-range index is reported instead of applied; for example, index 5 with 3
                // pages leaves the view on its current page.
                savedInstanceState?.getInt("section_page_index")?.let { index ->
                    if (getCount() > index && index >= 0) {
                        flipView.setCurrentItem(index)
                    } else {
                        ErrorReporter.report(IllegalStateException("Restored page index doesn't exist"), "Index was $index, but adapter size was ${getCount()}")
                    }
                }
            }
            // The start overflip page marks itself as will-refresh while the pull exceeds the
            // threshold. Releasing beyond the threshold starts a refresh that is not forced.
            if (showPullToRefresh) {
                LayoutInflater.from(context).inflate(R.layout.pull_to_refresh, flipView, false).let { view ->
                    val refreshNotice = view as PullToRefreshPage
                    flipView.setStartOverflipView(refreshNotice, object : FlipView.OverflipListener {
                        override fun onOverflip(amount: Float) {
                            refreshNotice.willRefresh = amount > pullToRefreshThreshold
                        }

                        override fun onOverflipReleased(proportion: Float) {
                            if (proportion > pullToRefreshThreshold) {
                                SectionFetcher.refresh(section, false)
                            }
                        }
                    })
                }
            }
            // Pull-to-load-more page at the end of the list
            if (FlipboardManager.instance.config.flipMode == FlipModes.PULL_TO_LOAD_MORE) {
                LayoutInflater.from(context).inflate(R.layout.pull_to_load_more, flipView, false).let { view ->
                    val loadNotice = view as PullToRefreshPage
                    loadNotice.setStateNotOverFlipTextId(R.string.flip_up_to_load_more)
                    loadNotice.setStateOverFlipTextId(R.string.release_to_load_more)

                    flipView.setEndOverflipView(loadNotice, object : FlipView.OverflipListener {
                        override fun onOverflip(amount: Float) {
                            loadNotice.willRefresh = amount > pullToRefreshThreshold
                        }

                        override fun onOverflipReleased(proportion: Float) {
                            if (proportion > pullToRefreshThreshold) {
                                SectionFetcher.loadMore(section)
                                if (paginator.hasNextPage()) {
                                    flipView.flipTo(flipView.currentItem + 1, true)
                                }
                            }
                        }
                    })
                }
            } else { // Otherwise, just add a blank page at the end
                // Otherwise a plain grey view with no listener fills the end overflip.
                View(context).let {
                    it.setBackgroundColor(RxUtil.getColor(context, R.color.header_grey))
                    flipView.setEndOverflipView(it, null)
                }
            }

            // Sets the scrubber's page count now and again on every data change, so its range
            // follows the adapter.
            scrubber?.setNumberOfPages(adapter.getCount())
            adapter.registerDataSetObserver(object : DataSetObserver() {
                override fun onChanged() {
                    scrubber?.setNumberOfPages(adapter.getCount())
                }
            })
            // The layout listener is removed again in destroy.
            flipView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

            run {
                // Listens to section messages on the main thread, bound to the activity, and acts
                // only on received invites while the activity is running.
                val subscription = ViewUtil.bindTo(section.sectionChangedSubject.asObservable().observeOn(AndroidSchedulers.mainThread()), context)
                        .subscribe(Action1 { message: Section.Message ->
                            if (message is Section.Message.InviteReceived) {
                                val invite = message.invite
                                if (context.isRunning()) {
                                    // A user who has not finished setup is sent back to the launch
                                    // screen, reordered to front and flagged as coming from a
                                    // smart link. The first-launch smart link message preference
                                    // is cleared first and this activity is finished.
                                    if (!FlipboardManager.instance.user.hasFinishedSetup()) {
                                        FlipboardManager.instance.sharedPreferences.edit().putBoolean("show_firstlaunch_smartlink_message", false).apply()
                                        val intent = ActivityUtils.getLaunchIntent(context)
                                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                        intent.putExtra(FlipboardManager.EXTRA_FROM_SMARTLINK, true)
                                        context.startActivity(intent)
                                        context.finish()
                                    } else if (section.isMagazine() && !section.isCommunityGroup()) {
                                        // show as dialog for magazines
                                        val title = context.getString(R.string.group_magazine_accept_invite_dialog_title)
                                        val text = Format.format(context.getString(R.string.group_magazine_accept_invite_dialog_message), invite.authorDisplayName, invite.title)
                                        val dialog = SimpleDialog.create(context, title, text, true, false)
                                        dialog.setPositiveButton(R.string.accept_button) {
                                            SectionHelper.acceptInvite(dialog, context, section, invite)
                                        }
                                        dialog.setNegativeButton(R.string.not_now_button)
                                        dialog.show()
                                    } else {
                                        // otherwise as a bottom sheet
                                        var inviteAccepted = false
                                        val inviteView = GroupInviteView(context)
                                        val onDismissed: (Boolean) -> Unit = { accepted ->
                                            inviteAccepted = accepted
                                            SectionHelper.onInviteAnswered(context, section, accepted)
                                        }
                                        inviteView.apply {
                                            titleTextView.text = invite.title
                                            ImageLoader.with(getContext()).load(ConfigManager.getConfig().DefaultMagazineImageURLString).into(backgroundImageView)
                                            if (invite.authorImage != null) {
                                                ImageLoader.with(ViewUtil.activityOf(this)).circleWithBorder(borderThicknessPx).load(invite.authorImage).into(avatarImageView)
                                            }
                                            authorTextView.text = ViewUtil.activityOf(this).getString(R.string.toc_magazine_byline, invite.authorDisplayName)
                                            acceptGroupInviteBar.titleTextView.setText(R.string.group_magazine_accept_invite_dialog_title)
                                            acceptGroupInviteBar.descriptionTextView.text = Format.format(ViewUtil.activityOf(this).getString(R.string.group_magazine_accept_invite_dialog_message), invite.authorDisplayName, invite.title)
                                            acceptGroupInviteBar.actionButtonPrimary.setText(R.string.accept_button)
                                            acceptGroupInviteBar.actionButtonPrimary.visibility = View.VISIBLE
                                            acceptGroupInviteBar.actionButtonPrimary.setOnClickListener {
                                                inviteView.acceptInvite(section, invite, onDismissed)
                                            }
                                            acceptGroupInviteBar.actionButtonSecondary.visibility = View.VISIBLE
                                            acceptGroupInviteBar.actionButtonSecondary.setText(R.string.not_now_button)
                                            acceptGroupInviteBar.actionButtonSecondary.setOnClickListener {
                                                onDismissed(false)
                                            }
                                            addView(acceptGroupInviteBar)
                                        }.also {
                                            val layout = context.bottomSheetLayout
                                            layout.setPeekSheetTranslation(DimensionUtils.defaultPeekHeight())
                                            layout.showWithSheetView(it, BottomSheetTransformer())
                                            layout.addOnSheetDismissedListener {
                                                SectionHelper.onInviteSheetDismissed(layout, inviteView, inviteAccepted, context)
                                            }
                                        }
                                    }
                                }
                            }
                        })
                subscriptions.add(subscription)
            }

            // react to app's backgrounding/foregrounding by starting/stopping usage tracking
            run {
                // App foreground and background events restart or stop tracking only while this
                // page is active. A background stop stores "background" as the navFrom of the next
                // session.
                val subscription = AppStateHelper.events.observeOn(Schedulers.io()).doOnNext(Action1 { event: AppStateHelper.Event ->
                    if (isActive) {
                        when (event) {
                            is AppStateHelper.Event.Foreground -> startUsageTracking()
                            is AppStateHelper.Event.Background -> stopUsageTracking("background")
                        }
                    }
                }).subscribe()
                subscriptions.add(subscription)
            }

            // A page that starts visible activates only after the subscriptions above exist, so a
            // later backgrounding is already observed.
            if (isVisible) {
                activate()
                FlipPageDispatcher.setActiveRecursive(contentView, isVisible)
            }
            run {
                // listen to changes in activity state to track usage
                val subscription = context.lifecycle().doOnNext(Action1 { event: ActivityEvent? ->
                    when (event) {
                        ActivityEvent.PAUSE -> usageTracker.onPause()
                        ActivityEvent.RESUME -> usageTracker.onResume()
                        else -> {
                        }
                    }
                }).subscribe()
                subscriptions.add(subscription)
            }
            run {
                // add view counts reported for this section
                val subscription = SectionUsageTracker.itemViewEvents().filter(Func1 { event: ItemViewEvent ->
                    event.sectionId == section.tocSection.getRemoteid()
                }).doOnNext(Action1 { event: ItemViewEvent ->
                    usageTracker.setItemsSeen(usageTracker.usage.itemsSeen + event.count)
                }).subscribe()
                subscriptions.add(subscription)
            }

            // Hiding a group target removes every group whose info item has that id. It then asks
            // for more to refill the feed and shows a confirmation through the paginator's
            // activity.
            val subscription = FlipboardManager.instance.user.eventBus.events().doOnNext(Action1 { bus: User.UserBusMessage ->
                if (bus is User.HideMessage && bus.target.isGroup()) {
                    bus.target.getId()?.let { id ->
                        // drop the groups built around the hidden item
                        val remainingGroups = paginator.groups.filter { it.info?.item?.getId() != id }
                        paginator.groups = remainingGroups
                        paginator.loadMoreIfNeeded()
                        paginator.getActivity.invoke()?.let {
                            DialogUtil.showMessage(it, it.getString(R.string.hidden_item_text_hidden))
                        }
                    }
                }
            }).subscribe()
            subscriptions.add(subscription)
        }
    }

    /**
     * Clicks are ignored while the UI is blocked. The view's tag must hold a FeedItem; null tags
     * and section covers only log a warning. An item that fails toValidItem, or a missing
     * activity, ends the click silently before any counting.
     */
    override fun onClick(v: View) {
        if (FlipboardManager.instance.isUiBlocked()) {
            return
        }
        (v.tag as FeedItem?).let {
            if (it == null || it.isSectionCover()) {
                sectionLog.warn("View had a null tag or item is section cover, can't handle click")
            } else {
                val activity = getActivity() ?: return
                openItem(it.toValidItem()
                        ?: return,
                        this.section,
                        paginator.adManager.getPagesShown(),
                        activity,
                        false,
                        v,
                        "layout")
                // Only clicks that reached openItem count as opened. The ad click is then logged
                // against the parent group's flint ad, if the item has a parent that carries one.
                usageTracker.setItemsOpened(usageTracker.usage.itemsOpened + 1)
                it.parentGroup?.let { parent -> parent.getFlintAd()?.let {
                    FLAdManager.logAdClick(parent.clickValue, parent.clickTrackingUrls, it, false)
                } }
            }
        }
    }

    /**
     * Marks the paginator as entered and starts a session, unless one is already running.
     */
    private fun activate() {
        isActive = true
        paginator.entered = true
        startUsageTracking()
    }

    private fun startUsageTracking() {
        if (isTracking.compareAndSet(false, true)) {
            usageTracker.start(section, navFrom)
        }
    }

    /**
     * The session is stopped and originalNavFrom is stored, so after a deactivate/activate cycle
     * the next session reports the navigation source the page was created with.
     */
    private fun deactivate() {
        paginator.entered = false
        isActive = false
        stopUsageTracking(originalNavFrom)
    }

    /**
     * Stops the running session under the current navFrom, then stores nextNavFrom for the
     * next start. After deactivate the next session reports originalNavFrom; after backgrounding
     * it reports "background".
     */
    private fun stopUsageTracking(nextNavFrom: String) {
        if (isTracking.compareAndSet(true, false)) {
            usageTracker.stop(section, this.navFrom)
            navFrom = nextNavFrom
        }
    }

    /**
     * Every handled id returns true, even when no activity is available to act on; unknown ids
     * return false so others can handle them.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.section_to_top -> {
                flipView.flipTo(0, true)
                return true
            }
            R.id.section_flip_into -> {
                getActivity()?.let { ItemActionLauncher.flipInto(it, section, "layout") }
                return true
            }
            R.id.menu_flip_compose -> {
                UsageTracker2.createTapEvent(section.tocSection.getFeedType(), "flip_compose").submit()
                getActivity()?.let {
                    // In community groups the checks run in this order: membership, then anonymous
                    // user, then unconfirmed email on the flipboard account. The first failing
                    // check shows its prompt and returns without opening compose. If all pass,
                    // control falls through to openFlipCompose.
                    if (section.isCommunityGroup()) {
                        FlipboardManager.instance.user.let { user ->
                            val service = user.getAccount("flipboard")
                            when {
                                !this@SectionPageView.section.getMeta().isMember() -> {
                                    JoinCommunityPrompt.show(it, this@SectionPageView.section, "flip_compose")
                                    return true
                                }
                                user.isAnonymous -> {
                                    AccountPrompts.showSignup(it, "post")
                                    return true
                                }
                                service != null && !service.getConfirmedEmail() -> {
                                    AccountPrompts.showConfirmEmail(it, section.tocSection.getRemoteid(), section.getTitle(), service.getEmail(), "post", "flip_compose")
                                    return true
                                }
                                else -> {}
                            }
                        }
                    }
                    ActivityUtils.openFlipCompose(it, section.getMeta().getProfileSectionLink(), section.tocSection.getRemoteid())
                }
                return true
            }
            R.id.section_open_search -> {
                getActivity()?.let { SearchOpener().open(it, "search") }
                return true
            }
            R.id.section_edit_magazine -> {
                getActivity()?.let { MagazineEditor.edit(it, section, UsageEvent.MethodEventData.overflow_menu, "layout") }
                return true
            }
            R.id.section_sync_offline -> {
                getActivity()?.let { OfflineSync(it, listOf(section)).start() }
                return true
            }
            R.id.section_remove_self_as_contributor -> {
                getActivity()?.let {
                    val remoteId = section.tocSection.getRemoteid()
                    // The magazine is looked up by a remote id that starts with "auth/", adding
                    // the prefix when missing; for example, "abc" becomes "auth/abc". The dialog
                    // appears only when the magazine has a target and the current user is listed
                    // as a contributor.
                    val userSid = if (!remoteId.startsWith("auth/")) "auth/" + remoteId else remoteId
                    FlipboardManager.instance.user.getMagazine(userSid)?.let { magazine ->
                        val target = magazine.magazineTarget
                        if (target != null) {
                            val userId = FlipboardManager.instance.user.uid
                            val contributor = section.contributors?.firstOrNull { it.userid == userId }
                            if (contributor != null) {
                                AlertDialogFragment().apply {
                                    setTitle(R.string.action_sheet_remove_self_from_contributors)
                                    val messageBody = it.getString(R.string.remove_self_from_contributors_alert_message_format)
                                    val formattedBody = String.format(messageBody, section.getTitle())
                                    setMessage(formattedBody)
                                    setPositiveButton(R.string.remove_button)
                                    setNegativeButton(R.string.cancel_button)
                                    listener = object : DialogListener() {
                                        override fun onPositive(dialog: DialogFragment) {
                                            SectionHelper.removeSelfFromContributors(it, section, target, contributor, magazine)
                                        }
                                    }
                                }.show(it, "remove_self_from_contributors")
                            }
                        }
                    }
                }
                return true
            }
            R.id.section_block_user_toggle -> {
                getActivity()?.let {
                    ItemActionLauncher.toggleBlockUser(section, it)
                }
                return true
            }
            R.id.section_report_user -> {
                getActivity()?.let { activity ->
                    section.tocSection.getUserid()?.let { userId ->
                        ItemActionLauncher.UserReporter.reportUser(activity, userId, section.getMeta().getAuthorUsername(), section)
                    }
                }
                return true
            }
            R.id.section_mute_user -> {
                getActivity()?.let {
                    section.getMeta().getProfileSectionLink()?.let { profileSectionLink ->
                        ItemActionLauncher.muteUser(it, profileSectionLink)
                    }
                }
                return true
            }
            R.id.section_share_section -> {
                getActivity()?.let {
                    ItemActionLauncher.shareSection(it, section, "layout")
                }
                return true
            }
            R.id.section_item_prominence_override -> {
                getActivity()?.let {
                    val intent = Intent(it, SettingsDensityActivity::class.java)
                    intent.putExtra("extra_section_id", section.tocSection.getRemoteid())
                    it.startActivity(intent)
                }
                return true
            }
            else -> return false
        }
    }

    /**
     * Always adds a breadcrumb. It returns null when the paginator has no state, in which case
     * onCreate later restores nothing. The two keys written here are the ones onCreate reads back.
     */
    fun saveState(): Bundle? {
        FlipboardManager.instance.debugInfo.breadcrumbs.add("save_state_for_${section.tocSection.getRemoteid()}")
        if (paginator.hasState()) {
            val bundle = Bundle()
            bundle.putBundle("paginator", paginator.saveState())
            bundle.putInt("section_page_index", flipView.getCurrentItem())
            return bundle
        }
        return null
    }

    /**
     * Releases the paginator's unplaced ad and subscription, detaches both listeners and
     * unsubscribes everything from onCreate. It ends with deactivate when still active, so the
     * running usage session is stopped.
     */
    fun destroy() {
        paginator.let {
            val log = paginatorLog
            if (log.isEnabled) {
                val tag = if (log == Log.main) Log.tag else Log.tag + ": " + log.name
                android.util.Log.d(tag, "Destroying paginator $it")
            }
            it.adManager.clearUnplacedAd()
            it.subscription?.unsubscribe()
            it.subscription = null
        }

        flipView.let {
            it.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
            it.removeOnFlipStateChangedListener(flipListener)
        }

        for (subscription in subscriptions) {
            subscription.unsubscribe()
        }
        subscriptions.clear()
        if (isActive) {
            deactivate()
        }
    }

    /**
     * Returns null when there is no adapter yet or the current index lies outside the adapter's
     * groups.
     */
    fun getCurrentPageItems(): List<FeedItem>? {
        return pagerAdapter?.groups?.getOrNull(flipView.currentItem)?.items
    }
}
