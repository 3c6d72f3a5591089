/*
 * Builds the profile screen: a header with follower count, a metric bar, and a view flipper whose
 * children are the create-magazine cover, the likes cover, the magazine grid and, when the user
 * has communities, a community grid. Setup runs in init, which inflates the layout, wires
 * listeners, loads magazines, covers and communities, and fetches profile metrics. Event-bus
 * subscriptions are opened when the view attaches to a window. changePage owns `currentPage` and
 * keeps the flipper child, the selected metric and the create-magazine button in step. Like and
 * flip counts are cached in SharedPreferences under "local_like_count" and "local_flip_count" and
 * read back to fill the bar.
 */
package flipboard.gui.board

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.support.design.widget.AppBarLayout
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ViewFlipper
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.app.R
import flipboard.gui.HeaderView
import flipboard.gui.MetricBar
import flipboard.gui.ProfileCoverView
import flipboard.gui.bindString
import flipboard.gui.bindView
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.component.MagazineGridComponent
import flipboard.gui.section.component.MagazineGridView
import flipboard.gui.section.component.SectionComponent
import flipboard.gui.userlist.UserList
import flipboard.io.UserDataCache
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.service.UserScoped
import flipboard.toolbox.ColorParser
import flipboard.toolbox.Format
import flipboard.toolbox.NotificationObserver
import flipboard.toolbox.ToolboxRx
import flipboard.toolbox.messaging.EmptySubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountHelper
import flipboard.util.ActivityUtils
import flipboard.util.bindTo
import flipboard.util.findActivity

/**
 * Profile page with the user's header, metric bar and content pages.
 */
class ProfilePageView(context: Context) : CoordinatorLayout(context), HeaderView {

    /**
     * These delegates look up views inside the profile_page layout, and every use in this class
     * comes after that layout is inflated in init.
     */
    private val appBarLayout: AppBarLayout by bindView(R.id.profile_page_app_bar_layout)
    val profileHeaderView: ProfileHeaderView by bindView(R.id.profile_page_header)
    private val headerSettingsButton: View by bindView(R.id.profile_page_header_settings)
    private val headerFindFriendsButton: View by bindView(R.id.profile_page_header_find_friends)
    private val metricBar: MetricBar by bindView(R.id.profile_header_metric_bar)
    private val viewFlipper: ViewFlipper by bindView(R.id.profile_page_content_container)
    /**
     * Format string that init fills with the followers metric value before passing it to the
     * header.
     */
    private val followersCountFormat: String by bindString(R.string.follower_header_view_placeholder_format)
    private val createMagazineFab: FloatingActionButton by bindView(R.id.magazine_grid_floating_action_button)
    /**
     * Registered with FlipboardManager in onAttachedToWindow and removed in onDetachedFromWindow.
     */
    private val accountListener: SectionsAccountListener = SectionsAccountListener()

    /**
     * Compared by identity in changePage, so the first changePage call in init passes force = true
     * to run page setup even though the page is already MAGAZINES.
     */
    var currentPage: ProfileContentPage = ProfileContentPage.MAGAZINES
    private val preferences: SharedPreferences
    val magazineGrid: MagazineGridView
    /**
     * Stays null until loadCommunities receives a non-empty list, and is set back to null when a
     * later load comes back empty.
     */
    var communityGrid: MagazineGridComponent? = null
    private val likesEmptyView: ProfileCoverView
    private val createMagazineEmptyView: ProfileCoverView

    /**
     * Either the user's existing likes section or a new one created and registered in init.
     */
    private var likesSection: Section
    /**
     * Set only when the user has a "flipboard" account. When it stays null, the create-magazine
     * cover gets no click listener and no cover binding.
     */
    private var accountSection: Section? = null

    override val view: ProfilePageView get() = this

    init {
        preferences = FlipboardManager.instance.sharedPrefs
        // Must come before any bound view is touched.
        LayoutInflater.from(context).inflate(R.layout.profile_page, this)

        // Init Profile Header
        profileHeaderView.setOnProfileClickListener {
            context.startActivity(Intent(context, UpdateAccountActivity::class.java))
        }
        // Shows a bottom sheet listing users for the current uid and the "flipboard" account name,
        // which is null without that account, then logs a followers tap.
        profileHeaderView.setOnFollowersClickListener {
            BottomSheetDialog(context).also {
                it.setContentView(
                        UserList(
                                context,
                                FlipboardManager.instance.user.uid,
                                FlipboardManager.instance.user.getAccount("flipboard")?.name
                        ).view
                )
            }.show()

            UsageEvent.create(UsageEvent.EventAction.tap_followers, UsageEvent.EventCategory.profile).submit()
        }
        profileHeaderView.update(context)

        headerSettingsButton.setOnClickListener {
            findActivity().startActivity(Intent(findActivity(), SettingsActivity::class.java))
        }
        headerFindFriendsButton.setOnClickListener {
            ActivityUtils.openFindFriends(findActivity(), FlipboardManager.instance.user.uid, "profile")
        }

        // Init metric bar.
        val metrics = listOf(
            Metric(Metric.TYPE_ARTICLES),
            Metric(Metric.TYPE_FAVORITE),
            Metric(Metric.TYPE_MAGAZINE_COUNT)
        )
        // The predicate passed here is true only for non-anonymous users.
        metricBar.setMetrics(metrics) {
            !FlipboardManager.instance.user.isAnonymous()
        }
        // Cached counts, defaulting to 0, fill the bar immediately. The commentary fetch at the
        // end of init later overwrites these values and caches fresh ones.
        metricBar.setMetricValue(Metric.TYPE_FAVORITE, preferences.getInt("local_like_count", 0))
        metricBar.setMetricValue(Metric.TYPE_ARTICLES, preferences.getInt("local_flip_count", 0))

        // Init Magazine Grid.
        val recyclerView = RecyclerView(context)
        // The grid callback adds local magazines to the count it reports, so 4 from the grid plus
        // 2 local gives 6. loadMagazines also writes this same metric with its own sum.
        magazineGrid = MagazineGridView(recyclerView, true, true) {
            metricBar.setMetricValue(Metric.TYPE_MAGAZINE_COUNT, it + FlipboardManager.instance.user.getLocalMagazines().size)
        }.apply {
            listener = MagazineGridClickListener()
        }

        // Null means no item to scroll to. The call does nothing for anonymous users.
        loadMagazines(null)

        // Init "create magazine" FAB.
        val highlightColor = ToolboxRx.getColor(context, R.color.white)
        createMagazineFab.drawable.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN)
        createMagazineFab.setOnClickListener {
            // Casts the context, so this view has to be created with a FlipboardActivity.
            openCreateMagazine(context as FlipboardActivity, "profile")
        }

        // Init Likes empty view.
        likesEmptyView = ProfileCoverView(context).apply {
            val likesEmptyStateDrawable = ToolboxRx.getDrawable(context, R.drawable.ic_like_profilezero)
            likesEmptyStateDrawable.setColorFilter(ColorParser.createColorFilter(context, R.color.white))
            setZeroState(
                    likesEmptyStateDrawable,
                    context.resources.getString(R.string.zero_state_like_items_title),
                    context.resources.getString(R.string.zero_state_like_items_subtitle)
            )
        }
        // Reuses the user's likes section if one exists. Otherwise it creates one, adds it to the
        // user and marks it not visible.
        likesSection = Section.LIKES_SECTION_ID.let {
            FlipboardManager.instance.user.findSection(it) ?: Section(it, null,
                    context.getString(R.string.profile_metric_likes_plural), null, null, true).also {
                FlipboardManager.instance.user.addSection(it)
                it.visible = false
            }
        }
        likesEmptyView.setOnClickListener {
            // A tap opens the likes list only after the section has an item with a refersTo
            // target.
            if (likesSection.item?.refersTo != null) {
                ActivityUtils.openLikes(context, FlipboardManager.instance.user.uid, "profile")
            }
        }
        // When there is no cover item yet, this only refreshes the feed. The cover then appears
        // through the bindCover subscription opened on attach.
        loadCover(likesSection, likesEmptyView, likesSection.item?.refersTo)

        // Init "create magazine" empty view.
        createMagazineEmptyView = ProfileCoverView(context).apply {
            val createMagazineEmptyStateDrawable = ToolboxRx.getDrawable(context, R.drawable.ic_add_profilezero)
            createMagazineEmptyStateDrawable.setColorFilter(ColorParser.createColorFilter(context, R.color.white))
            setZeroState(
                    createMagazineEmptyStateDrawable,
                    context.resources.getString(R.string.zero_state_create_magazine_message),
                    null
            )
        }

        FlipboardManager.instance.user.getAccount("flipboard")?.let {
            accountSection = Section(it)
            createMagazineEmptyView.setOnClickListener {
                // Opens the account section only once it has loaded an item.
                accountSection?.takeIf { it.item != null }?.let {
                    SectionNavigator.forSection(it).openSection(context, "profile")
                }
            }
            loadCover(accountSection, createMagazineEmptyView, accountSection?.item)
        }

        // Add magazine, likes empty views and magazine grid.
        viewFlipper.addView(createMagazineEmptyView)
        viewFlipper.addView(likesEmptyView)
        viewFlipper.addView(recyclerView)

        // Forced so the button visibility, selected metric and displayed child are set even though
        // currentPage already equals MAGAZINES.
        changePage(ProfileContentPage.MAGAZINES, true)

        // Communities.
        loadCommunities()

        // Anonymous user EDU.
        if (AccountHelper.isAnonymousUser()) {
            // The EDU stub is inflated only for anonymous users.
            val eduView = (findViewById<ViewStub>(R.id.profile_page_anonymous_edu)).inflate()
            eduView.findViewById<View>(R.id.profile_anonymous_signup_button).setOnClickListener {
                // On RESULT_OK the EDU view is removed and the magazines page is forced again, so
                // the button visibility is recomputed against the user's current anonymous state.
                AccountLoginActivity.startForResult(findActivity(), false, false, "profile", 1234, false) { resultCode, _ ->
                    if (resultCode == Activity.RESULT_OK) {
                        (eduView.parent as ViewGroup).removeView(eduView)
                        changePage(ProfileContentPage.MAGAZINES, true)
                    }
                }
            }
        }

        // Metric bar.
        metricBar.setOnMetricClickListener { metricType ->
            val user = FlipboardManager.instance.user
            // Taps are ignored for anonymous users. For magazines and groups, changePage returns
            // false when that page is already showing, and the grid then scrolls to the top
            // instead. Likes opens only when the user has a uid.
            if (!user.isAnonymous()) {
                if (metricType == Metric.TYPE_MAGAZINE_COUNT) {
                    if (!changePage(ProfileContentPage.MAGAZINES, false)) {
                        magazineGrid.scrollToTop()
                    }
                } else if (metricType == Metric.TYPE_GROUPS_COUNT) {
                    if (!changePage(ProfileContentPage.GROUPS, false)) {
                        communityGrid?.scrollToTop()
                    }
                } else if (metricType == Metric.TYPE_ARTICLES) {
                    changePage(ProfileContentPage.ARTICLES, false)
                } else if (metricType == Metric.TYPE_FAVORITE && user.uid != null) {
                    changePage(ProfileContentPage.LIKES, false)
                }
            }
        }

        // Fetch the profile metrics of the user.
        val userId = "flipboard-_posts_:m:${FlipboardManager.instance.user.uid}-0"
        // Requests commentary for a key built from the user's uid. post moves the UI updates onto
        // the view's thread.
        FlipboardManager.instance.getCommentary(listOf(userId)) { result ->
            val metrics = result.profileMetrics
            if (metrics != null && metrics.isNotEmpty()) {
                post {
                    // Following and magazine counts are skipped here because the event-bus handler
                    // on attach sets following and loadMagazines sets magazine count.
                    for (metric in metrics.filter {
                        it.type != Metric.TYPE_FOLLOWING && it.type != Metric.TYPE_MAGAZINE_COUNT
                    }) {
                        when (metric.type) {
                            Metric.TYPE_FOLLOWERS -> profileHeaderView.setFollowersCount(Format.format(followersCountFormat, metric.value))
                            Metric.TYPE_FAVORITE -> {
                                // The raw value is cached so the next init and METRICS_CHANGED
                                // events can show it without a fetch.
                                preferences.edit().putInt("local_like_count", metric.raw).apply()
                                metricBar.updateMetric(metric)
                            }
                            Metric.TYPE_ARTICLES -> {
                                preferences.edit().putInt("local_flip_count", metric.raw).apply()
                                metricBar.updateMetric(metric)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets no title; it only logs an "enter profile" usage event, with the caller's source as
     * nav_from.
     */
    override fun setTitle(source: String) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.profile)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, source)
        usageEvent.submit()
    }

    override fun reset() {}

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        FlipboardManager.instance.addObserver(accountListener)
        // On each UserScoped event, following is set to the user's section count minus one, so 5
        // sections show 4.
        ToolboxRx.observeOnMain(User.eventBus.events())
            .doOnNext {
                if (it is UserScoped) {
                    metricBar.setMetricValue(Metric.TYPE_FOLLOWING, FlipboardManager.instance.user.sections.size - 1)
                }
            }
            .bindTo(this)
            .subscribe()
        // MAGAZINES_CHANGED reloads the grid without scrolling. METRICS_CHANGED re-reads the
        // cached counts from preferences. COMMUNITY_GROUP_UPDATED reloads communities.
        ToolboxRx.observeOnMain(
            FlipboardManager.instance.user.eventBus
                .eventsFor(User.Message.MAGAZINES_CHANGED, User.Message.METRICS_CHANGED, User.Message.COMMUNITY_GROUP_UPDATED)
                .bindTo(this)
        ).doOnNext { event ->
            when (event.message) {
                User.Message.MAGAZINES_CHANGED -> loadMagazines(null)
                User.Message.METRICS_CHANGED -> {
                    metricBar.setMetricValue(Metric.TYPE_FAVORITE, preferences.getInt("local_like_count", 0))
                    metricBar.setMetricValue(Metric.TYPE_ARTICLES, preferences.getInt("local_flip_count", 0))
                }
                User.Message.COMMUNITY_GROUP_UPDATED -> loadCommunities()
                else -> {}
            }
        }.subscribe()

        // Both Updated and Other events reload the grid and pass along the event's magazine id for
        // scrolling.
        ToolboxRx.observeOnMain(UserDataCache.eventBus.events().bindTo(this)).doOnNext {
            if (it is UserDataCache.Event.Updated) {
                loadMagazines(it.magazineId)
            } else if (it is UserDataCache.Event.Other) {
                loadMagazines(it.magazineId)
            }
        }.subscribe()

        // Likes covers show the item's refersTo target, while the account cover shows the item
        // itself. This matches how init and changePage choose covers.
        bindCover(likesSection, likesEmptyView) { it?.refersTo }
        accountSection?.let { bindCover(it, createMagazineEmptyView) { it } }
    }

    override fun onDetachedFromWindow() {
        FlipboardManager.instance.removeObserver(accountListener)
        super.onDetachedFromWindow()
    }

    /**
     * A non-empty result adds the groups metric with its count, creates the community grid once
     * and appends it to the flipper, then replaces its items. An empty result removes the groups
     * metric view and its map entry, drops the grid from the flipper and falls back to the
     * magazines page. That fallback is a no-op when magazines is already showing.
     */
    private fun loadCommunities() {
        ToolboxRx.observeOnMain(FlipboardManager.instance.apiClient.getCommunities())
            .doOnNext { communities ->
                if (communities.isNotEmpty()) {
                    metricBar.addMetric(Metric(Metric.TYPE_GROUPS_COUNT))
                    metricBar.setMetricValue(Metric.TYPE_GROUPS_COUNT, communities.size)
                    if (communityGrid == null) {
                        communityGrid = MagazineGridComponent(context as FlipboardActivity)
                        viewFlipper.addView(communityGrid?.recyclerView)
                    }
                    communityGrid?.groupItems = communities.map { SectionComponent.MagazineComponent(it) }
                    communityGrid?.adapter?.notifyDataSetChanged()
                } else {
                    if (metricBar.metricViews.containsKey(Metric.TYPE_GROUPS_COUNT)) {
                        // The view and its map entry are removed together, so the containsKey
                        // check stays accurate on the next empty load.
                        metricBar.removeView(metricBar.metricViews.get(Metric.TYPE_GROUPS_COUNT))
                        metricBar.metricViews.remove(Metric.TYPE_GROUPS_COUNT)
                    }
                    viewFlipper.removeView(communityGrid?.recyclerView)
                    communityGrid = null
                    changePage(ProfileContentPage.MAGAZINES, false)
                }
            }
            .subscribe(EmptySubscriber())
    }

    /**
     * Does nothing for anonymous users. Otherwise boards are fetched on the IO scheduler and
     * handled on the main thread.
     */
    private fun loadMagazines(scrollToRemoteId: String?) {
        if (!FlipboardManager.instance.user.isAnonymous()) {
            ToolboxRx.observeOnMain(ToolboxRx.subscribeOnIo(FlipboardManager.instance.apiClient.getBoards()))
                .doOnNext { response ->
                    val magazines = FlipboardManager.instance.user.getMagazines()
                    val remoteSubscribedMagazines = FlipboardManager.instance.user.getRemoteSubscribedMagazines()
                    // Boards with a null or empty boardId, or an empty remoteid, are dropped
                    // before display and counting.
                    val boards = response.results.filter { !(it.boardId.isNullOrEmpty() || it.remoteid.isEmpty()) }
                    magazineGrid.updateItems(magazines, remoteSubscribedMagazines, boards)
                    if (scrollToRemoteId != null) {
                        magazineGrid.scrollToRemoteId(scrollToRemoteId)
                    }
                    // The count is the sum of all three lists, so 3 magazines, 1 remote
                    // subscription and 2 boards give 6.
                    metricBar.setMetricValue(Metric.TYPE_MAGAZINE_COUNT, (magazines.size + remoteSubscribedMagazines.size + boards.size))
                }
                .subscribe(EmptySubscriber())
        }
    }

    /**
     * A null item puts the cover into its zero state.
     */
    private fun showCover(coverView: ProfileCoverView, item: FeedItem?) {
        coverView.setCover(item)
        coverView.setStates(item == null)
    }

    // Without a cover item the section feed is refreshed; the cover then arrives through bindCover.
    private fun loadCover(section: Section?, coverView: ProfileCoverView, item: FeedItem?) {
        if (item == null) {
            if (section != null) {
                FeedUpdater.updateFeed(section, false)
            }
        } else {
            showCover(coverView, item)
        }
    }

    /**
     * Re-renders the cover on every Updated event, applying the selector to the section's current
     * item.
     */
    private fun bindCover(coverSection: Section, coverView: ProfileCoverView, itemSelector: (item: FeedItem?) -> FeedItem?) {
        ToolboxRx.observeOnMain(coverSection.itemEventBus.events().bindTo(coverView)).subscribe {
            if (it is Section.SectionEvent.Updated) {
                showCover(coverView, itemSelector(coverSection.item))
            }
        }
    }

    private fun changePage(page: ProfileContentPage, force: Boolean): Boolean {
        // Returns false and changes nothing only when the call is not forced and the page is
        // already current.
        if (!force && this.currentPage === page) {
            return false
        }

        // Logged only on a real page change, so a forced re-show of the same page submits nothing.
        if (this.currentPage !== page) {
            UsageEvent.create(page.usageType, UsageEvent.EventCategory.profile).submit()
        }

        this.currentPage = page
        // The create-magazine button shows only on the magazines page, and only for non-anonymous
        // users.
        createMagazineFab.visibility = if (page === ProfileContentPage.MAGAZINES && !FlipboardManager.instance.user.isAnonymous()) View.VISIBLE else View.GONE

        when (page) {
            // Articles refreshes the account section feed and shows that section's current item on
            // the create-magazine cover view.
            ProfileContentPage.ARTICLES -> {
                appBarLayout.setExpanded(true)
                accountSection?.let {
                    FeedUpdater.updateFeed(it, false)
                }
                showCover(createMagazineEmptyView, accountSection?.item)
            }
            // Likes refreshes the likes feed and shows its current refersTo target right away.
            // Later updates arrive through bindCover.
            ProfileContentPage.LIKES -> {
                appBarLayout.setExpanded(true)
                FeedUpdater.updateFeed(likesSection, false)
                showCover(likesEmptyView, likesSection.item?.refersTo)
            }
            ProfileContentPage.MAGAZINES -> {
            }
            ProfileContentPage.GROUPS -> {
            }
        }

        metricBar.setSelectedMetric(page.metricType)
        // Picks the flipper child by page.index, which relies on the add order set up in init.
        viewFlipper.displayedChild = page.index
        return true
    }

    private inner class MagazineGridClickListener : MagazineGridView.ActionListener {

        /**
         * Magazines open directly, and board items open through the section navigator using their
         * board info.
         */
        override fun onActionClicked(magazineGridItem: SectionComponent) {
            if (magazineGridItem is SectionComponent.MagazineComponent) {
                ActivityUtils.openMagazine(context, magazineGridItem.magazine, "profile")
            } else if (magazineGridItem is SectionComponent.BoardComponent) {
                val tocSection = magazineGridItem.boardInfo
                SectionNavigator.forTocSection(tocSection).openSection(context, "profile")
            }
        }
    }

    inner class SectionsAccountListener : NotificationObserver<FlipboardManager, FlipboardManager.SectionsAndAccountMessage, Any?> {
        override fun onNotification(manager: FlipboardManager, msg: FlipboardManager.SectionsAndAccountMessage, arg: Any?) {
            // Only account creation or update refreshes the header, and the refresh is posted to
            // the view's thread.
            if (msg === FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_UPDATED || msg === FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_CREATED) {
                post { profileHeaderView.update(context) }
            }
        }
    }
}
