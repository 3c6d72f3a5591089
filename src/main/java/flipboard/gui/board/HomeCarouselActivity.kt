/*
 * Hosts the home feed carousel, either directly or wrapped in a bottom navigation controller,
 * chosen by UsesBottomNav. onCreate sends users still in first launch to login or the launch
 * screen; otherwise it builds HomeCarouselController from intent extras, picks the content view
 * and registers a back handler. Later lifecycle and query methods route to the carousel, or to the
 * bottom navigation's current page. The companion encodes a NavTarget into the intent extras that
 * onCreate and onNewIntent read back. It also holds one shared performance trace, which onCreate
 * starts and addTraceAttributes stops.
 */
package flipboard.gui.board

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.AppStartTrace
import com.google.firebase.perf.metrics.Trace
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LoginSourceSelector
import flipboard.service.ConfigManager
import flipboard.gui.BottomNavController
import flipboard.gui.HomeCarouselController
import flipboard.gui.UsesBottomNav
import flipboard.model.FeedItem
import flipboard.service.AlertHelper
import flipboard.service.FlipboardManager
import flipboard.service.globalSharedPrefs
import flipboard.service.Section
import flipboard.toolbox.IntentUtil
import flipboard.usage.UsageTracker2
import flipboard.util.ActivityUtils

class HomeCarouselActivity : FlipboardActivity() {
    /**
     * Assigned in onCreate on every path that passes the first-launch check, whether or not bottom
     * navigation is used.
     */
    private lateinit var homeCarouselPresenter: HomeCarouselController

    /**
     * Assigned only when UsesBottomNav is true; onNewIntent and onDestroy check isInitialized
     * before using it.
     */
    private lateinit var bottomNavUiPresenter: BottomNavController

    override fun onCreate(savedInstanceState: Bundle?) {
        AppStartTrace.setLauncherActivityOnCreateTime(this::class.java.name)
        // Started before super.onCreate so the trace also covers activity setup. It lives in the
        // companion, so a later onCreate replaces a trace that addTraceAttributes has not yet
        // stopped.
        contentTrace = FirebasePerformance.startTrace("Time to home feed content")

        super.onCreate(savedInstanceState)
        // Written by createIntent; reused below for analytics and, without bottom navigation,
        // handed to the carousel.
        val navFrom = intent.getStringExtra("flipboard_nav_from")
        // Users still in first launch are sent back to the launch screen, and finish() plus return
        // happen before any presenter is assigned, so the lateinit fields stay uninitialized;
        // onDestroy guards against that.
        if (FlipboardManager.instance.isFirstLaunch()) {
            if (FlipboardManager.instance.needsAccountLogin()) {
                AccountLoginActivity.openAccountLogin(this, navFrom, LoginSourceSelector())
            } else {
                // The relaunch copies every extra from this intent, so a requested target still
                // reaches the launch screen.
                globalSharedPrefs.edit().putBoolean("show_firstlaunch_smartlink_message", true).apply()
                val showIntent = ActivityUtils.getLaunchIntent(this)
                showIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                showIntent.putExtras(intent)
                startActivity(showIntent)
            }
            finish()
            return
        }

        FlipboardManager.instance.analytics.logEvent("home_carousel_enter", Bundle().apply {
            putString("source", navFrom)
        })

        setupWindow()

        val targetPageIndex = IntentUtil.getInt(intent, EXTRA_TARGET_PAGE_INDEX)

        // The shortcut is dropped only when bottom navigation targets another page. For example,
        // TocTarget yields "toc" with index 1, which is discarded while the controller opens page
        // 1; SectionTarget yields "section" with index 0 and is kept.
        val shortcutTarget = IntentUtil.getString(intent, EXTRA_HOME_CAROUSEL_TARGET)
            .takeIf { !UsesBottomNav || targetPageIndex == 0 }

        val shortcutTargetSectionId = IntentUtil.getString(intent, EXTRA_HOME_CAROUSEL_TARGET_SECTION_ID)

        homeCarouselPresenter = HomeCarouselController(this,
                savedInstanceState, shortcutTarget, shortcutTargetSectionId)

        // With bottom navigation the carousel is nested inside the controller's view; otherwise
        // the carousel's own view is the whole screen.
        val contentView = if (UsesBottomNav) {
            BottomNavController(this, homeCarouselPresenter, targetPageIndex).also {
                bottomNavUiPresenter = it
            }.contentView
        } else {
            homeCarouselPresenter.navFrom = navFrom
            homeCarouselPresenter.view
        }

        setContentView(contentView)

        closeHandled = false
        addModalCloseHandler(object : FlipboardActivity.ModalCloseHandler {
            override fun onModalClose(): Boolean {
                // Returns true when the back press was consumed. An open bottom sheet is dismissed
                // first, before any page navigation.
                return if (bottomSheetLayout.isSheetShowing) {
                    bottomSheetLayout.dismissSheet()
                    true
                } else if (UsesBottomNav) {
                    val bottomNav = bottomNavUiPresenter

                    when (bottomNav.currentPage.index) {
                        // On the home page the carousel decides whether it consumes the back
                        // press.
                        0 -> bottomNav.homeCarouselPresenter.handleBackPress()
                        else -> {
                            // Any other page returns to the first page
                            bottomNav.selectPage(bottomNav.pages[0]!!)
                            true
                        }
                    }
                } else {
                    homeCarouselPresenter.handleBackPress()
                }
            }
        })

        val launchFrom = IntentUtil.getString(intent, "launch_from")
        // Only widget launches are tracked here, always against the default section.
        if (launchFrom == "widget") {
            UsageTracker2.trackLaunch(intent, Section.DEFAULT_SECTION_ID, null, null)
        }
        FlipboardManager.instance.getProfile().apply {
            // The profile is refreshed only when it has expired at the current wall-clock time.
            if (isExpired(System.currentTimeMillis())) {
                refresh(null)
            }
        }

        ConfigManager.trackEntry(this, "home_carousel")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        val targetPageIndex = IntentUtil.getInt(intent, EXTRA_TARGET_PAGE_INDEX)

        val shortcutTarget = IntentUtil.getString(intent, EXTRA_HOME_CAROUSEL_TARGET)

        // With bottom navigation only the page index is applied, and an index missing from pages
        // is ignored. Without it, any open sheet is closed before the carousel opens the target
        // section.
        if (UsesBottomNav) {
            if (this::bottomNavUiPresenter.isInitialized) {
                val bottomNavController = bottomNavUiPresenter
                bottomNavController.pages[targetPageIndex]?.let {
                    bottomNavController.selectPage(it)
                }
            }
        } else {
            if (bottomSheetLayout != null) {
                bottomSheetLayout.dismissSheet()
                HomeCarouselController.openSection(homeCarouselPresenter, shortcutTarget,
                        IntentUtil.getString(intent, EXTRA_HOME_CAROUSEL_TARGET_SECTION_ID))
            }
        }
    }

    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(this::class.java.name)
        super.onStart()

        if (UsesBottomNav) {
            // Resumed from onStart and released in onDestroy.
            bottomNavUiPresenter.notificationsPresenter.onResume()
        }
    }

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(this::class.java.name)
        super.onResume()
        AlertHelper.showStartupAlerts(this)
    }

    override fun onActivityReady() {
        super.onActivityReady()

        // Cleared after running so the action fires once even if the activity becomes ready again.
        homeCarouselPresenter.pendingAction?.invoke()
        homeCarouselPresenter.pendingAction = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        with(homeCarouselPresenter) {
            // Handles only a successful magazine creation started with REQUEST_CREATE_MAGAZINE
            // that returned data.
            if (requestCode == REQUEST_CREATE_MAGAZINE && resultCode == Activity.RESULT_OK && data != null) {
                val magazineId = data.getStringExtra(EXTRA_MAGAZINE_ID)
                val shouldAddToHome = data.getBooleanExtra(EXTRA_ADD_TO_HOME, false)
                val isGroup = data.getBooleanExtra(EXTRA_MAGAZINE_WAS_GROUP, false)

                if (shouldAddToHome) {
                    // Jumps without animation to the last adapter item, then scrolls to the new
                    // magazine's section position.
                    viewPager.setCurrentItem(adapter.count - 1, false)
                    viewPager.scrollToPage(adapter.findSectionPosition(magazineId), 0L)
                }

                if (isGroup) {
                    // The new magazine is looked up in the profile by remoteid; if none matches,
                    // no section is added.
                    FlipboardManager.instance.getProfile().getMagazines()
                            .firstOrNull { it.remoteid == magazineId }
                            ?.also { magazine ->
                                BoardSectionHelper.addMagazineSection(magazine, activity, "magazine_create")
                            }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        homeCarouselPresenter.let {
            // The section id is stored with an elapsedRealtime timestamp. Per-section state is
            // saved with its position only while a section page is current.
            outState.putString("saved_section_id", it.currentSection?.let { section -> section.meta.remoteid })
            outState.putLong("saved_section_id_timestamp", SystemClock.elapsedRealtime())
            if (it.adapter.currentSectionPage != null) {
                it.adapter.getSectionPage(it.adapter.currentPosition)?.let { presenter ->
                    outState.putBundle("section_presenter", presenter.saveState())
                    outState.putInt("section_presenter_page", it.adapter.currentPosition)
                }
            }
        }
    }

    override fun onDestroy() {
        // The isInitialized check covers the first-launch path, where onCreate finishes before the
        // controller is assigned.
        if (UsesBottomNav && this::bottomNavUiPresenter.isInitialized) {
            bottomNavUiPresenter.notificationsPresenter.onDestroy()
        }
        super.onDestroy()
    }

    override fun getNavFrom(): String {
        // The return statements inside run leave getNavFrom directly, so only page 0 goes on to
        // inspect the carousel page type.
        val page = if (UsesBottomNav) {
            bottomNavUiPresenter.run {
                when (currentPage.index) {
                    0 -> homeCarouselPresenter
                    1 -> return "bottom_nav_page_toc"
                    2 -> return "bottom_nav_page_search"
                    3 -> return "bottom_nav_page_notifications"
                    4 -> return "bottom_nav_page_profile"
                    else -> return "bottom_nav_page_unknown"
                }
            }
        } else {
            homeCarouselPresenter
        }.run {
            // The when covers both CarouselPage subclasses, labelling the current carousel item as
            // a section or as board creation.
            val currentItem = adapter.pages[viewPager.currentItem]
            when (currentItem) {
                is CarouselPage.SectionCarouselPage -> "home_carousel_section"
                is CarouselPage.CreatorItem -> "home_carousel_board_creation"
            }
        }

        return page
    }

    override fun getFeedItems(): List<FeedItem>? {
        val page = if (UsesBottomNav) {
            bottomNavUiPresenter.run {
                // Feed items are reported only for the home page; other bottom navigation pages
                // yield null.
                if (currentPage.index != 0)
                    return null
                homeCarouselPresenter
            }
        } else {
            homeCarouselPresenter
        }.run {
            adapter.currentSectionPage?.getCurrentPageItems()
        }

        return page
    }

    override fun getSection(): Section? {
        val presenter = if (UsesBottomNav) {
            bottomNavUiPresenter.run {
                // As with getFeedItems, sections are only reported for page 0.
                if (currentPage.index != 0) {
                    return null
                }
                homeCarouselPresenter
            }
        } else {
            homeCarouselPresenter
        }
        return presenter.currentSection
    }

    override fun onToolbarBackPressed() {
        onBackPressed()
    }

    /**
     * createIntent turns each target into a target string and a page index. DefaultSectionTarget
     * is a SectionTarget with the default section id, so it maps to "section" and page 0.
     */
    sealed class NavTarget {
        class TocTarget : NavTarget()
        class NotificationsTarget : NavTarget()
        class ProfileTarget : NavTarget()
        class CreateBoardTarget : NavTarget()
        open class SectionTarget(val sectionId: String) : NavTarget()
        class DefaultSectionTarget : SectionTarget(Section.DEFAULT_SECTION_ID)
    }

    companion object {

        /**
         * Read back as the shortcut target in onCreate and onNewIntent.
         */
        private const val EXTRA_HOME_CAROUSEL_TARGET = "extra_home_carousel_target"

        const val EXTRA_TARGET_PAGE_INDEX = "extra_target_page_index"

        private const val EXTRA_HOME_CAROUSEL_TARGET_SECTION_ID = "extra_home_carousel_target_section_id"

        /**
         * Matched in onActivityResult together with the three result extras below.
         */
        const val REQUEST_CREATE_MAGAZINE = 1338

        const val EXTRA_MAGAZINE_ID = "magazine_id"

        const val EXTRA_ADD_TO_HOME = "add_to_home"

        const val EXTRA_MAGAZINE_WAS_GROUP = "magazine_was_group"

        /**
         * Shared by all instances: set in onCreate and cleared after its first stop.
         */
        private var contentTrace: Trace? = null

        @JvmStatic
        fun createIntent(context: Context, navFrom: String, target: NavTarget? = null) = Intent(context, HomeCarouselActivity::class.java).apply {
            putExtra("flipboard_nav_from", navFrom)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            val extraHomeCarouselTarget = when (target) {
                is NavTarget.SectionTarget -> {
                    putExtra(EXTRA_HOME_CAROUSEL_TARGET_SECTION_ID, target.sectionId)
                    "section"
                }
                is NavTarget.TocTarget -> "toc"
                is NavTarget.NotificationsTarget -> "notifications"
                is NavTarget.ProfileTarget -> "profile"
                is NavTarget.CreateBoardTarget -> "create_board"
                null -> null
            }
            // Without a target the extra is stored as null.
            putExtra(EXTRA_HOME_CAROUSEL_TARGET, extraHomeCarouselTarget)
            // Matches the bottom navigation page indices used in getNavFrom: 1 for table of
            // contents, 3 for notifications, 4 for profile. All other targets use page 0.
            val extraTargetPageIndex = when (target) {
                is NavTarget.TocTarget -> 1
                is NavTarget.NotificationsTarget -> 3
                is NavTarget.ProfileTarget -> 4
                else -> 0
            }
            putExtra(EXTRA_TARGET_PAGE_INDEX, extraTargetPageIndex)
        }

        /**
         * Synchronized so only the first caller adds attributes and stops the trace; later calls
         * find null and do nothing until the next onCreate.
         */
        @Synchronized
        fun addTraceAttributes(addAttributes: Trace.() -> Unit) {
            contentTrace?.apply {
                addAttributes(this)
                stop()
            }
            contentTrace = null
        }
    }
}
