/*
 * Builds the home screen: a pager of boards driven by CarouselAdapter, a header and a sliding
 * title, with header buttons that open settings, find friends, search, notifications, table of
 * contents and profile sheets. Favorites flow from FavoritesRepository through loadSections into
 * the adapter, after which the pager is moved to a requested, saved or previous position.
 * navigateTo runs once after the view is posted and picks the first page. Creating a board from a
 * topic adds a favorite and stores pendingSection; the next favorites Changed event reloads the
 * boards, and openPendingSection scrolls to that board. While onboarding state is 2, the pager and
 * header stay locked until the user answers the add-another prompt.
 */
package flipboard.gui

import flipboard.res.R
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener

import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsActivity
import flipboard.gui.board.BoardLog
import flipboard.gui.board.BoardsHelper
import flipboard.gui.board.BoardsRecyclerView
import flipboard.gui.board.CarouselAdapter
import flipboard.gui.board.HomeCarouselHeaderView
import flipboard.gui.board.LastPageUsage
import flipboard.gui.board.MaxFavoritesDialog
import flipboard.gui.board.PersonalizeBoardHelper
import flipboard.gui.board.ProfileSheetView
import flipboard.gui.board.SheetViewTransformer
import flipboard.gui.board.SlidingTitleLayout
import flipboard.gui.dialogs.AlertDialogFragment
import flipboard.gui.dialogs.ProgressDialogFragment
import flipboard.gui.notifications.NotificationsPresenter
import flipboard.gui.personal.TocPresenter
import flipboard.gui.search.SearchPresenter
import flipboard.gui.section.BoardMagazineHelper
import flipboard.io.FavoritesRepository
import flipboard.model.BoardsResponse
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.ContentGuideResponse
import flipboard.model.flapresponse.FavoritesResponse
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.MaxFavoritesReachedException
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.service.User
import flipboard.toolbox.AppStateHelper
import flipboard.toolbox.DimensionUtils
import flipboard.toolbox.Format
import flipboard.toolbox.RxUtil
import flipboard.toolbox.messaging.IterableFlattener
import flipboard.toolbox.messaging.ObserverAdapter
import flipboard.toolbox.messaging.SubscriberAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper
import flipboard.util.AccountHelper
import flipboard.util.BoardUsageEvents
import flipboard.util.FindFriendsHelper
import flipboard.util.OnboardingPrefs
import flipboard.util.SnackbarHelper
import flipboard.util.TimeUtil
import flipboard.util.bindTo

import java.util.concurrent.TimeUnit

import rx.Observable
import rx.functions.Action0
import rx.functions.Action1
import rx.functions.Func1

/**
 * The controller for the home carousel: the pager of boards together with its header.
 */
class HomeCarouselController(val activity: FlipboardActivity, savedInstanceState: Bundle?, target: String?, targetSectionId: String?) : HeaderView {

    /**
     * The layout is inflated with no parent, so lint's null-root warning is suppressed, and the
     * root's XML layout params are not applied at inflation time.
     */
    @SuppressLint("InflateParams")
    private val contentView: View = LayoutInflater.from(activity).inflate(R.layout.home_carousel, null)
    /**
     * Public so callers can read or move the current page; every page move in this class goes
     * through this pager.
     */
    val viewPager: HomeCarouselViewPager = contentView.findViewById(R.id.home_carousel_viewpager)
    /**
     * Brought to the front when the title becomes opaque, so it draws above the pager.
     */
    private val headerWrapper: View = contentView.findViewById(R.id.home_carousel_header_wrapper)
    private val header: HomeCarouselHeaderView = contentView.findViewById(R.id.home_carousel_header)
    private val titleSlider: SlidingTitleLayout = contentView.findViewById(R.id.home_carousel_title_slider)
    /**
     * Assigned in init rather than inline because its alpha callback captures the local
     * isTitleOpaque flag.
     */
    val adapter: CarouselAdapter
    /**
     * Assigned as the last step of init and returned by the view property.
     */
    private val rootView: View
    /**
     * Holds a retry of createBoardFromTopic for the same topic, set before login starts and reset
     * to null when login returns anything other than RESULT_OK.
     */
    var pendingAction: (() -> Unit)? = null
    /** Where the carousel was opened from; setting it logs the carousel's enter event. */
    var navFrom: String? = null
        set(value) {
            // The value is stored before logging, and a null value is stored without logging.
            field = value
            value?.let { setTitle(it) }
        }
    /**
     * Set once the new board has been added as a favorite; openPendingSection reads it and clears
     * it, so each new board is opened once.
     */
    private var pendingSection: NewlyAddedSection? = null
    /**
     * True during onboarding. It disables pager swiping and the header, makes handleBackPress
     * return false, and lets loadSections and unlockAndScrollToLast do their onboarding scrolls.
     */
    private var scrollLocked: Boolean = false
    /**
     * Keeps the onboarding auto-scroll in loadSections to the first load of this controller.
     */
    private var hasAutoScrolled: Boolean = false

    init {
        // With the bottom nav, the header is hidden and the title bar takes its own height
        // resource.
        if (BottomNavFlag.isBottomNavEnabled) {
            header.visibility = View.GONE
            titleSlider.layoutParams.height = activity.resources.getDimensionPixelSize(R.dimen.home_carousel_title_bar_height_for_bottom_nav_ui)
        }
        var savedSectionId: String? = null
        // State is restored only if it was saved less than MaxStateRestoreAgeSeconds ago. For
        // example, with a limit of 600 s and a save 700,000 ms ago, 700000 < 600000 is false, so
        // the result is null. savedSectionId is still read when the presenter bundle is missing;
        // the Pair of page and bundle exists only when that bundle is present.
        val savedSectionState = savedInstanceState?.let { state ->
            if (SystemClock.elapsedRealtime() - state.getLong("saved_section_id_timestamp") < ConfigManager.getConfig().MaxStateRestoreAgeSeconds * 1000L) {
                savedSectionId = state.getString("saved_section_id")
                val sectionPresenter = state.getBundle("section_presenter")
                sectionPresenter?.run {
                    Pair(state.getInt("section_presenter_page"), this)
                }
            } else null
        }

        // Starts true, so the first alpha below 1 swaps the pager to the front; later calls change
        // z-order only when opacity actually changes.
        var isTitleOpaque = true
        // The callback gets the visible section and the title's alpha. It reorders views only on a
        // transition between fully opaque and not opaque, so bringToFront is not called on every
        // scroll frame.
        adapter = CarouselAdapter(activity, viewPager, header, titleSlider, ::createBoardFromTopic) { section: Section, alpha: Float ->
            if (alpha == 1f && !isTitleOpaque) {
                // home carousel title has become opaque, so bring it to front
                headerWrapper.bringToFront()
                isTitleOpaque = true
            } else if (alpha != 1f && isTitleOpaque) {
                // home carousel title has become transparent, so bring the pager to the front
                viewPager.bringToFront()
                isTitleOpaque = false
                // Follow-discovery content is fetched only for whitelisted root topics, and only
                // after the minimum interval has passed since the section last showed it. For
                // example, an interval of 3600 s requires now > lastShown + 3,600,000 ms.
                if (ConfigManager.getConfig().FollowDiscoveryTopicWhiteList.contains(section.tocSection.rootTopic?.remoteid)
                        && System.currentTimeMillis() > section.tocSection.lastShownFollowDiscoveryTimeMillis + TimeUnit.SECONDS.toMillis(ConfigManager.getConfig().FollowDiscoveryInjectionMinimumRefreshInterval.toLong())) {
                    val contentGuide: Observable<ContentGuideResponse> = FlipboardManager.instance.api().service.getContentGuide(section.meta.remoteid)
                    // Only the group with id "publishers" is used; if it is absent, the section
                    // gets an empty list, not null.
                    RxUtil.io(contentGuide).doOnNext(Action1<ContentGuideResponse> { contentGuideResponse ->
                        val group = contentGuideResponse.groups.find { it.groupid == "publishers" }
                        section.followDiscoverySections = group?.sections?.map { Section.FollowDiscoverySection(it) } ?: emptyList()
                    }).subscribe(ObserverAdapter())
                }
            }
        }
        // Set before the adapter is attached to the pager, so the restored page and presenter
        // bundle are available when pages are first created.
        adapter.pendingState = savedSectionState
        viewPager.adapter = adapter
        viewPager.pageMargin = activity.resources.getDimensionPixelOffset(R.dimen.item_space)
        // Pages are separated by an item_space gap filled with white.
        viewPager.setPageMarginDrawable(R.color.white)

        header.setSettingsClickListener {
            activity.startActivity(Intent(activity, SettingsActivity::class.java))
        }
        header.setFindFriendsClickListener {
            FindFriendsHelper.showFindFriends(activity, FlipboardManager.instance.user.uid, "profile")
        }
        header.setNotificationsClickListener {
            showNotificationsSheet()
        }
        header.setSearchClickListener {
            // The search sheet fills the screen, and the peek translation equals the sheet
            // layout's height, so the sheet opens fully instead of peeking.
            val sheetHolder = FrameLayout(activity)
            sheetHolder.setBackgroundResource(R.color.background_light)
            sheetHolder.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            val searchPresenter = SearchPresenter(activity, sheetHolder)

            sheetHolder.addView(searchPresenter.view)
            activity.bottomSheetLayout.setPeekSheetTranslation(activity.bottomSheetLayout.height.toFloat())
            activity.bottomSheetLayout.showWithSheetView(sheetHolder, SheetViewTransformer())
            // onShown is called right after the sheet is shown; the dismiss listener below makes
            // the matching onHidden call.
            searchPresenter.onShown(null)
            activity.bottomSheetLayout.addOnSheetDismissedListener(object : OnSheetDismissedListener {
                override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                    // The listener removes itself first, so later dismissals of other sheets do
                    // not call onHidden on this presenter again.
                    bottomSheetLayout.removeOnSheetDismissedListener(this)
                    searchPresenter.onHidden()
                }
            })
        }
        header.setTocClickListener {
            showTocSheet()
        }
        header.setProfileClickListener {
            showProfileSheet()
        }
        header.setLogoClickListener {
            val event = UsageEvent.create(UsageEvent.EventAction.tap_logo, UsageEvent.EventCategory.general)
            // nav_from is "find_your_passion" when the logo is tapped on the last page, and
            // "home_carousel" otherwise.
            event.set(UsageEvent.CommonEventData.nav_from, if (adapter.isLastPosition(viewPager.currentItem)) "find_your_passion" else "home_carousel")
            event.submit()
            viewPager.currentItem = BoardLog.homePosition()
        }

        // page to the requested section, if any, once the view is posted
        contentView.post {
            // savedSectionId matters only when target is null or not a known type; see navigateTo.
            navigateTo(target, targetSectionId, savedSectionId)
        }

        // display feedback messages for item actions
        val user: User = FlipboardManager.instance.user
        // Shows feedback for actions on items. Messages other than the four handled ones,
        // including UNMUTED_SOURCE, fall to the empty else branch.
        user.itemActionBus.events().bindTo(activity).subscribe(Action1<User.ItemActionEvent> { event ->
            when (event.message) {
                User.ItemActionMessage.DISINTEREST, User.ItemActionMessage.OFF_TOPIC ->
                    SnackbarHelper.show(contentView, activity, R.string.thank_you_feedback, null)
                User.ItemActionMessage.FLAGGED_ITEM ->
                    SnackbarHelper.show(contentView, activity,
                            R.string.hidden_item_text_marked_inappropriate, null)
                User.ItemActionMessage.MUTED_ITEM -> {
                    val title = Format.format(activity.getString(R.string.source_muted_title_format), event.item.sourceDomain)
                    val subtitle = Format.format(activity.getString(R.string.source_muted_subtitle_format), event.item.sourceDomain)
                    val dialog = SimpleDialog.create(activity, title, subtitle, dismissible = true)
                    dialog.setPositiveButton(R.string.hint_flip_directions_dismiss)
                    dialog.setNegativeButton(R.string.undo_button) {
                        // Undo reverses the mute, then posts UNMUTED_SOURCE so other subscribers
                        // of the bus can react; this subscriber ignores it.
                        user.unmuteSourceDomains(listOf(event.item.sourceDomain))
                        user.itemActionBus.post(User.ItemActionEvent(User.ItemActionMessage.UNMUTED_SOURCE, event.item))
                    }
                    dialog.show()
                }
                else -> {
                }
            }
        })

        // link a newly created group magazine to the board of its root topic, creating the board if needed
        val magazineEvents = user.eventBus.eventsFor(User.Message.GROUP_MAGAZINE_CREATED).bindTo(activity)
        // Events are handled on the main thread. A null or blank root topic id does nothing, so no
        // board is looked up or opened.
        RxUtil.mainThread(magazineEvents).doOnNext(Action1<User.UserEvent> { event ->
            val rootTopicId = event.rootTopicId
            val topicTitle = event.topicTitle
            val magazineSection = event.section
            if (!rootTopicId.isNullOrBlank()) {
                // Boards are fetched on io and matched by root topic remote id. An existing board
                // only gets the magazine added; otherwise a board is created first.
                RxUtil.io(FlipboardManager.instance.api().getBoards()).flatMap(Func1<BoardsResponse, Observable<*>> { boardsResponse ->
                    val existingBoard = boardsResponse.results.find { it.rootTopic?.remoteid == rootTopicId }
                    if (existingBoard != null) {
                        BoardMagazineHelper.addMagazineToBoard(Section(existingBoard), magazineSection, rootTopicId)
                    } else {
                        val createBoard = FlipboardManager.instance.api().service.createBoard(topicTitle, rootTopicId, listOf(rootTopicId))
                                .map(Func1<BoardsResponse, Section> { Section(it.results.first()) })
                        RxUtil.mainThread(createBoard).flatMap(Func1<Section, Observable<*>> { boardSection ->
                            FavoritesRepository.eventBus.post(FavoritesRepository.Event.Added(boardSection.meta.remoteid))
                            BoardsHelper.logBoardCreated("topical_board", 1, "home_carousel", boardSection.meta)
                            FavoritesRepository.addFavorite(boardSection, "board_creation").subscribe(ObserverAdapter())
                            BoardMagazineHelper.addMagazineToBoard(boardSection, magazineSection, rootTopicId)
                        }).doOnError(Action1<Throwable> { BoardsHelper.logBoardCreateFailed("topical_board", "home_carousel") })
                    }
                }).doOnUnsubscribe(Action0 {
                    // doOnUnsubscribe runs when the subscription ends. In RxJava 1 that follows
                    // completion or error, so the magazine's board section is opened whether or
                    // not linking succeeded.
                    BoardsHelper.openBoardSection(activity, magazineSection, rootTopicId, "magazine_create")
                }).subscribe(ObserverAdapter())
            }
        }).subscribe()

        // reload the boards when favorites change, then open a newly added section
        FavoritesRepository.eventBus.events().bindTo(activity).subscribe(Action1<FavoritesRepository.Event> { event ->
            if (event is FavoritesRepository.Event.Changed) {
                // Only Changed events reload the boards; openPendingSection runs after the pager
                // has been repositioned for the new list.
                loadSections(onSuccess = { openPendingSection() })
            }
        })

        // Onboarding state 2 starts the controller locked; setScrollLocked(false) is called only
        // from the add-another prompt.
        if (OnboardingPrefs.getOnboardingState() == 2) {
            setScrollLocked(true)
        }

        // fetch favorites
        val currentTime = SystemClock.elapsedRealtime()
        // Favorites are fetched at most once per staleSectionAgeMillis, and on the first home of
        // the process. The timestamp is recorded only for logged-in users, so a logged-out launch
        // never delays a later fetch.
        if (lastFavoritesFetchTime == 0L || currentTime - lastFavoritesFetchTime > staleSectionAgeMillis) {
            if (FlipboardManager.instance.user.isLoggedIn()) {
                val favorites: Observable<FavoritesResponse> = FlipboardManager.instance.api().service.getFavorites(FavoritesRepository.getRevision(), TimeUtil.getLocalTimeInSeconds())
                FavoritesRepository.handleFavoritesResponse(RxUtil.io(favorites)).subscribe(SubscriberAdapter())
                // lastFavoritesFetchTime lives in the companion object, so the throttle is shared
                // by every controller in the process.
                lastFavoritesFetchTime = currentTime
            }
        }

        // The listener keeps its own lastPosition, starting at 0, so it can hide the page being
        // left.
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            var lastPosition = 0
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageSelected(position: Int) {
                // Repeated selection of the same page is ignored, so visibility is not toggled
                // twice.
                if (lastPosition != position) {
                    // when page changes, let old and new boards know whether they're visible or not
                    adapter.getSectionPage(lastPosition)?.setVisible(false, false)
                    // The new page is marked visible only when the activity is active; the old one
                    // is always hidden.
                    adapter.getSectionPage(position)?.setVisible(activity.isActive(), false)
                    lastPosition = position
                    if (position == BoardLog.homePosition()) {
                        // if we're on the home screen update onboarding state
                        if (OnboardingPrefs.getOnboardingState() == 1) {
                            // Reaching the home position moves onboarding state 1 to 3; other
                            // states are left unchanged.
                            OnboardingPrefs.putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 3)
                        }
                    } else if (position == adapter.count - 1 && adapter.currentCarouselPage != null) {
                        // The last-page impression is logged only when the adapter has a carousel
                        // page for it.
                        LastPageUsage.logShown()
                    }
                }
            }
        })

        // when this activity comes back, update stale sections once the adapter is ready
        val foregroundEvents = AppStateHelper.events
                .filter(Func1<AppStateHelper.Event, Boolean> { it is AppStateHelper.Event.Foregrounded && it.activity === activity })
                .doOnNext(Action1<AppStateHelper.Event> {
                    // Picks the favorites plus the home section whose last update is more than
                    // staleSectionAgeMillis old, leaving out the page on screen, and updates them
                    // in one batch. For example, a section updated 20 minutes ago is 1,200,000 ms
                    // old, which is more than 900,000, so it is refreshed. The current section is
                    // read only after favorites load, because before that getSection may have
                    // nothing to return.
                    val refreshStaleSections: () -> Unit = {
                        val currentSection = if (adapter.favoritesLoaded) adapter.getSection(viewPager.currentItem) else null
                        RxUtil.io(FavoritesRepository.getFavorites()).flatMap(IterableFlattener())
                                .mergeWith(Observable.just(FlipboardManager.instance.user.getHomeSection()))
                                .filter(Func1<Section, Boolean> { System.currentTimeMillis() - it.lastUpdateTime > staleSectionAgeMillis })
                                .filter(Func1<Section, Boolean> { currentSection == null || !it.isSame(currentSection) })
                                .toList()
                                .doOnNext(Action1<List<Section>> { sectionsToUpdate -> SectionUpdater.updateSections(sectionsToUpdate, true) })
                                .subscribe(ObserverAdapter())
                    }
                    // Until the adapter is ready the refresh is queued on pendingActions. Each
                    // foreground event appends another copy.
                    if (adapter.favoritesLoaded) {
                        refreshStaleSections()
                    } else {
                        // pendingActions is replaced with a new list that has the lambda appended,
                        // instead of being changed in place.
                        adapter.pendingActions = adapter.pendingActions + refreshStaleSections
                    }
                })
        // The filter and doOnNext steps above run only while this subscription is active.
        foregroundEvents.bindTo(activity).subscribe()

        rootView = contentView
    }

    /**
     * Returns the inflated home_carousel layout held in rootView.
     */
    override val view: View
        get() = rootView

    /**
     * Despite its name, this sets no text: it submits an enter usage event of type home_carousel
     * with the given nav_from.
     */
    override fun setTitle(navFrom: String) {
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
        event.set(UsageEvent.CommonEventData.type, "home_carousel")
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit()
    }

    override fun reset() {
    }

    /**
     * Returns true when the press is consumed. The first press flips the current board back to its
     * first item, and the next returns the pager to home. While locked, it always returns false
     * and the caller handles the press.
     */
    fun handleBackPress(): Boolean {
        if (!scrollLocked) {
            val presenter = adapter.getSectionPage(adapter.currentPosition)
            // The flip-back happens only after favorites have loaded, so a presenter built from
            // restored state is not moved early.
            if (presenter != null && adapter.favoritesLoaded && presenter.flipView.currentItem > 0) {
                presenter.flipView.setCurrentItem(0, true)
                return true
            }

            if (viewPager.currentItem != BoardLog.homePosition()) {
                viewPager.currentItem = BoardLog.homePosition()
                return true
            }
        }
        return false
    }

    /**
     * Null when the adapter has no section for the current pager item.
     */
    val currentSection: Section? get() {
        return adapter.getSection(viewPager.currentItem)
    }

    private fun showProfileSheet() {
        // Built like the search sheet: a full-size holder with a peek translation equal to the
        // sheet layout's height, so it opens fully.
        val sheetHolder = FrameLayout(activity)
        sheetHolder.setBackgroundResource(R.color.background_light)
        sheetHolder.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        sheetHolder.addView(ProfileSheetView(activity))
        activity.bottomSheetLayout.setPeekSheetTranslation(activity.bottomSheetLayout.height.toFloat())
        activity.bottomSheetLayout.showWithSheetView(sheetHolder, SheetViewTransformer())
    }

    private fun showTocSheet() {
        val toc = TocPresenter(activity, true)
        // The table-of-contents view and the sheet's peek height are both set to the screen
        // height, so the dialog opens at full height; a touch outside cancels it.
        toc.view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimensionUtils.getScreenHeight())
        val sheet = SimpleBottomSheetDialog(activity)
        sheet.setContentView(toc.view)
        sheet.setExpandable(true)

        sheet.setCanceledOnTouchOutside(true)
        val behavior = sheet.bottomSheetBehavior
        behavior.setPeekHeight(DimensionUtils.getScreenHeight())
        sheet.show()
        // setTitle is called after the sheet is shown, with "home_carousel" as its argument.
        toc.setTitle("home_carousel")
    }

    private fun showNotificationsSheet() {
        // The notifications presenter is refreshed and marked shown only after the sheet is
        // displayed. On dismissal it is hidden and cleared, and the listener removes itself so it
        // runs once.
        val sheetHolder = FrameLayout(activity)
        sheetHolder.setBackgroundResource(R.color.background_light)
        sheetHolder.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        val notificationsPresenter = NotificationsPresenter(activity)

        sheetHolder.addView(notificationsPresenter.view)
        activity.bottomSheetLayout.setPeekSheetTranslation(activity.bottomSheetLayout.height.toFloat())
        activity.bottomSheetLayout.showWithSheetView(sheetHolder, SheetViewTransformer())
        activity.bottomSheetLayout.addOnSheetDismissedListener(object : OnSheetDismissedListener {
            override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                bottomSheetLayout.removeOnSheetDismissedListener(this)
                notificationsPresenter.onHidden()
                notificationsPresenter.clear()
            }
        })
        notificationsPresenter.refresh()
        notificationsPresenter.onShown(null)
    }

    /**
     * remoteId locates the new board in the adapter; canPersonalize decides whether the
     * personalize prompt opens after the pager scrolls to it.
     */
    data class NewlyAddedSection(val remoteId: String, val canPersonalize: Boolean)

    private fun openPendingSection() {
        val newSection = pendingSection
        /**
         * pendingSection is cleared before scrolling, so a second Changed event during the scroll
         * does not open the board again.
         */
        if (newSection != null) {
            pendingSection = null
            // The pager jumps to the last page without animation, then scrolls to the new board.
            // For example, with count 8 it jumps to item 7 and then scrolls to
            // findSectionPosition's result. openSectionAfterReload runs in the scroll callback.
            viewPager.setCurrentItem(adapter.count - 1, false)
            viewPager.scrollToPage(adapter.findSectionPosition(newSection.remoteId)) {
                openSectionAfterReload(newSection.canPersonalize)
            }
        }
    }

    /**
     * Uses the section at the pager's current item when called. With personalization, the section
     * is flagged and unlocking waits for the personalize callback; otherwise a section that needs
     * an update is refreshed on io and unlocking happens at once.
     */
    private fun openSectionAfterReload(promptForChannels: Boolean) {
        val section = adapter.getSection(viewPager.currentItem)
        if (promptForChannels && section != null) {
            section.isPersonalizing = true
            PersonalizeBoardHelper.showPersonalize(activity, section, UsageEvent.MethodEventData.cover, "find_your_passion") {
                unlockAndScrollToLast()
            }
        } else {
            if (section != null && section.needsUpdate()) {
                RxUtil.io(FlipboardManager.instance.api().refreshSection(section)).subscribe(ObserverAdapter())
            }
            unlockAndScrollToLast()
        }
    }

    /**
     * Acts only while locked. The pager scrolls to the last page, then an add-another prompt is
     * shown. Cancelling it, or tapping either button, unlocks the pager; "not now" also scrolls
     * back to home.
     */
    private fun unlockAndScrollToLast() {
        if (scrollLocked) {
            viewPager.scrollToPage(adapter.count - 1, 0L) {
                val onOnboardingComplete = { setScrollLocked(false) }
                UsageHelper.trackPromptShown(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)
                val prompt = SimpleDialog.create(activity, R.string.edu_want_to_add_another_magazine,
                        R.string.edu_how_to_add_magazines_later, false)
                prompt.dialog.setOnCancelListener { onOnboardingComplete() }
                prompt.setPositiveButton(R.string.add_another) {
                    UsageHelper.trackPromptTapped(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)
                    onOnboardingComplete()
                }
                prompt.setNegativeButton(R.string.not_now_button) {
                    onOnboardingComplete()
                    viewPager.scrollToPage(BoardLog.homePosition())
                }
                prompt.show()
            }
        }
    }

    /**
     * Sheet types open their sheet, and create_board jumps to the last page. These leave remoteId
     * null, so loadSections keeps its own positioning. "section" targets sectionId, and a null or
     * unknown type targets savedSectionId or the default section.
     */
    fun navigateTo(type: String?, sectionId: String?, savedSectionId: String? = null) {
        var remoteId: String? = null
        when (type) {
            "section" -> remoteId = sectionId
            "profile" -> {
                showProfileSheet()
            }
            "notifications" -> {
                showNotificationsSheet()
            }
            "toc" -> {
                showTocSheet()
            }
            "create_board" -> {
                // show last page with composer
                viewPager.setCurrentItem(adapter.count - 1, false)
            }
            else -> remoteId = savedSectionId ?: Section.DEFAULT_SECTION_ID
        }
        // Sections are loaded for every type, so the pager's contents are refreshed even when only
        // a sheet was requested.
        loadSections(remoteId)
    }

    /**
     * Favorites are fetched on io and handled on main. The position is read before setFavorites
     * replaces the list. The target is chosen in this order: the requested id if found, the last
     * page if the pager was on it, or the same section at its new position.
     */
    private fun loadSections(navigateToRemoteId: String? = null, onSuccess: (() -> Unit)? = null) {
        RxUtil.mainThread(RxUtil.io(FavoritesRepository.getFavorites()))
            .doOnNext(Action1<List<Section>> { sections ->
                val isLastPage = adapter.currentPosition == adapter.count - 1
                val currentSection = adapter.getSection(adapter.currentPosition)
                adapter.setFavorites(sections)
                if (navigateToRemoteId != null) {
                    val navigatePos = adapter.findSectionPosition(navigateToRemoteId)
                    // An id that is not found gives POSITION_NONE, and the pager stays where
                    // setFavorites left it.
                    if (navigatePos != PagerAdapter.POSITION_NONE) {
                        viewPager.setCurrentItem(navigatePos, false)
                    }
                } else if (isLastPage) {
                    viewPager.setCurrentItem(adapter.count - 1, false)
                } else if (currentSection != null) {
                    val currentPos = adapter.findSectionPosition(currentSection.meta.remoteid, false)
                    // The old section's new position must fall within the favorites list. For
                    // example, with 5 sections only positions 0 to 4 are used; anything else
                    // leaves the pager as it is.
                    if (currentPos >= 0 && currentPos < sections.size) {
                        viewPager.setCurrentItem(currentPos, false)
                    }
                }
                // onSuccess runs only after a successful load and after repositioning, so
                // openPendingSection sees the new count.
                onSuccess?.invoke()
            }).doOnError(Action1<Throwable> { it.printStackTrace() }).doOnUnsubscribe(Action0 {
                // Runs when the subscription ends after success or error. While locked, only the
                // first ending jumps home and then scrolls to the last page.
                if (scrollLocked && !hasAutoScrolled) {
                    // on the first load while locked, jump home and then scroll over to the last page
                    hasAutoScrolled = true
                    viewPager.setCurrentItem(BoardLog.homePosition(), false)
                    viewPager.scrollToPage(adapter.count - 1, 1000L)
                }
            }).subscribe(SubscriberAdapter())
    }

    /**
     * One switch for onboarding lock: the flag, the header's enabled state and pager swiping
     * always change together.
     */
    private fun setScrollLocked(locked: Boolean) {
        scrollLocked = locked
        header.setEnabled(!locked)

        viewPager.setScrollEnabled(!locked)
    }

    /**
     * Three cases: an account is needed, so the user is prompted to log in and the call is queued
     * for retry; a custom board opens the customize screen; otherwise a section is created or
     * wrapped, added to favorites, and recorded as pendingSection.
     */
    private fun createBoardFromTopic(topic: TopicInfo) {
        if (AccountHelper.needsAccount()) {
            UsageHelper.trackPromptShown(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
            val dialog = SimpleDialog.create(activity, R.string.create_account_prompt_title,
                    R.string.create_account_prompt_smart_magazines)
            dialog.setPositiveButton(R.string.continue_button) {
                UsageHelper.trackPromptTapped(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
                // retry creating the board once the user has signed in
                pendingAction = { createBoardFromTopic(topic) }
                // pendingAction stays set only if login returns RESULT_OK.
                AccountLoginActivity.startForResult(activity, false, false, "boards", 1337, false) { resultCode, _ ->
                    if (resultCode != Activity.RESULT_OK) {
                        pendingAction = null
                    }
                }
            }
            dialog.setNegativeButton(R.string.not_now_button)
            dialog.show()
        } else if (topic is BoardsRecyclerView.CustomBoardInfo) {
            BoardsHelper.openCustomizeBoard(activity, true, "home_carousel", topic.remoteid)
        } else {
            // The progress dialog is dismissed in doOnTerminate, so it closes on success and on
            // error.
            val progress = ProgressDialogFragment()
            progress.setMessage(R.string.loading)
            progress.show(activity, "creating_board")
            // Topics create a server board, post Added and log the creation or failure. Other
            // topics are wrapped locally in a Section with the default feed type, without a
            // network call.
            val createSectionObservable: Observable<Section> = if (topic.isTopic())
                FlipboardManager.instance.api().service.createBoard(
                        topic.title,
                        topic.remoteid,
                        listOf(topic.remoteid)).map(Func1<BoardsResponse, Section> { Section(it.results.first()) })
                        .doOnNext(Action1<Section> { section ->
                            FavoritesRepository.eventBus.post(FavoritesRepository.Event.Added(section.meta.remoteid))
                            BoardsHelper.logBoardCreated("topical_board", 1, "home_carousel", section.meta)
                        })
                        .doOnError(Action1<Throwable> { BoardsHelper.logBoardCreateFailed("topical_board", "home_carousel") })
            else
                Observable.just(Section(topic.remoteid, Section.DEFAULT_FEED_TYPE, topic.title, topic.service, null, false))
            // Runs on io. The exit event is logged with success 1 before addFavorite is called.
            // pendingSection is set only after addFavorite emits, which is what lets the Changed
            // reload open the new board.
            val createSectionSingle = RxUtil.io(createSectionObservable).flatMap(Func1<Section, Observable<*>> { section ->
                BoardUsageEvents.create(UsageEvent.EventAction.exit)
                        .set(UsageEvent.CommonEventData.section_id, section.meta.remoteid)
                        .set(UsageEvent.CommonEventData.success, 1).submit()
                FavoritesRepository.addFavorite(section, "board_creation").doOnNext(Action1<Any> {
                    if (scrollLocked) {
                        // The first-launch hook runs only while onboarding keeps the pager locked.
                        AccountHelper.onFirstLaunch("firstlaunch")
                    }
                    // Personalization is offered only for real topics whose customizationType is
                    // not "none".
                    pendingSection = NewlyAddedSection(section.meta.remoteid, topic.isTopic() && topic.customizationType != "none")
                })
            })
            // Errors are handled on the main thread: reaching the favorites limit shows its own
            // dialog, and any other error shows a generic failure alert and prints the stack
            // trace.
            RxUtil.mainThread(createSectionSingle).doOnTerminate(Action0 { progress.dismiss() })
                    .doOnError(Action1<Throwable> { e ->
                        when (e) {
                            is MaxFavoritesReachedException -> MaxFavoritesDialog.show(activity, topic.title)
                            else -> {
                                val alert = AlertDialogFragment()
                                alert.setTitle(R.string.compose_upload_failed_title)
                                alert.setMessage(R.string.please_try_again_later)
                                alert.show(activity, "error_creating_board")
                                e.printStackTrace()
                            }
                        }
                    }).subscribe(ObserverAdapter())
        }
    }

    companion object {
        /** Opens the requested page of the carousel (see [navigateTo]). */
        @JvmStatic
        fun openSection(controller: HomeCarouselController, type: String?, sectionId: String?) {
            // savedSectionId defaults to null here, so a null or unknown type lands on
            // Section.DEFAULT_SECTION_ID.
            controller.navigateTo(type, sectionId)
        }

        /**
         * 0 means no fetch has been recorded yet in this process, so the first logged-in home
         * always fetches favorites.
         */
        private var lastFavoritesFetchTime = 0L
        /**
         * 900,000 ms is 15 minutes; the same age governs the favorites fetch throttle and the
         * stale-section refresh on foreground.
         */
        private val staleSectionAgeMillis = 900000L
    }
}
