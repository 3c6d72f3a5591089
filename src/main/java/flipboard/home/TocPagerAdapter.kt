/*
 * Serves the pages of the tablet table of contents: an optional cover and a page with the account
 * header, section tiles and buttons for account, search, notifications and refresh. Both views are
 * inflated once and reused, so instantiateItem and destroyItem only add them to and remove them
 * from the container. PageIndex reads remote config on every access to decide whether the cover
 * exists and where each page sits. bindUser fills the header at construction and again on each
 * user-change event.
 */
package flipboard.home

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.flip.FlipPagerAdapter
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLTextView
import flipboard.gui.personal.TocPresenter
import flipboard.gui.toc.CoverPage
import flipboard.onboarding.OnboardingUtil
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.toolbox.Format
import flipboard.toolbox.RxUtil
import flipboard.util.ImageManager
import flipboard.util.ViewUtil

/**
 * Pager adapter for showing the right pages of a [TabletTocActivity],
 * which include covers, account page and tiles.
 */
class TocPagerAdapter
/**
 * @param root the [FlipPagerAdapter]'s root view.
 */
(private val activity: FlipboardActivity, root: ViewGroup) : FlipPagerAdapter() {
    // Inflated without attaching to root; instantiateItem adds it to the pager container later.
    private val coverPage: CoverPage = activity.layoutInflater.inflate(R.layout.tablet_cover_page, root, false) as CoverPage
    private val tocPage: View
    private val avatarView: ImageView
    private val userNameView: FLTextView
    private val userInfoView: FLStaticTextView
    internal val notificationsBadge: View

    init {
        coverPage.initialize()
        tocPage = activity.layoutInflater.inflate(R.layout.tablet_toc, root, false)
        avatarView = tocPage.findViewById(R.id.toc_page_avatar)
        userNameView = tocPage.findViewById(R.id.toc_page_user_name)
        userInfoView = tocPage.findViewById(R.id.toc_page_user_info)
        notificationsBadge = tocPage.findViewById(R.id.toc_page_notifications_badge)
        val sectionsContainer = tocPage.findViewById<ViewGroup>(R.id.toc_page_sections_container)
        val presenter = TocPresenter(activity, false, true, true, 10, 24)
        // The presenter's view supplies the section tiles inside the page's sections container.
        sectionsContainer.addView(presenter.view)

        bindUser(FlipboardManager.instance.user)
        /** Re-bind user when the user changes.  */
        val userSubscription = RxUtil.observeOnMain(OnboardingUtil.userChangedBus.events())
                .doOnNext { bindUser(FlipboardManager.instance.user) }
        // The user-change stream is observed on the main thread and passed through
        // ViewUtil.bindToView with root before it is subscribed. bindUser re-reads the current
        // user instead of using the event.
        ViewUtil.bindToView(userSubscription, root).subscribe()

        // The badge shows when the unread count is above zero and is GONE otherwise, so 3 unread
        // shows it and 0 hides it. The bus comes from the user present at construction.
        val messageSubscription = RxUtil.observeOnMain(FlipboardManager.instance.user.eventBus.eventsFor(User.Message.UNREAD_NOTIFICATIONS_UPDATED))
                .doOnNext { notificationsBadge.setVisibility(if (FlipboardManager.instance.user.unreadNotificationCount > 0) View.VISIBLE else View.GONE) }
        ViewUtil.bindToView(messageSubscription, root).subscribe()

        tocPage.findViewById<View>(R.id.toc_page_account).setOnClickListener { openAccount() }
        tocPage.findViewById<View>(R.id.toc_page_search).setOnClickListener { openSearch(this) }
        tocPage.findViewById<View>(R.id.toc_page_notifications_container).setOnClickListener { openNotifications() }
        // Refresh goes to a TocRefreshListener that holds the same TocPresenter that fills the
        // sections.
        tocPage.findViewById<View>(R.id.toc_page_refresh).setOnClickListener(TocRefreshListener(presenter))
    }

    /**
     * Assign user to header.
     */
    /* package-local */ internal fun bindUser(user: User) {
        if (!user.isAnonymous()) {
            // A signed-in user must hold a "flipboard" account; if it is missing, the non-null
            // assertion throws.
            val flipboardAccount = user.getAccount("flipboard")!!
            // Without an icon, the default avatar is set directly; otherwise the icon is loaded
            // circle-cropped, with the default avatar as placeholder.
            if (flipboardAccount.icon == null) {
                avatarView.setImageResource(R.drawable.avatar_default)
            } else {
                ImageManager.with(activity).circleCrop().placeholder(R.drawable.avatar_default).load(flipboardAccount.icon).into(avatarView)
            }
            userNameView.setText(flipboardAccount.name)
            val magazines = user.magazines
            if (magazines.isEmpty()) {
                userInfoView.visibility = View.GONE
            } else {
                val magazineCount = magazines.size
                val resources = activity.resources
                // The singular string is used only for exactly one magazine. For example, 1 uses
                // n_magazine and 3 uses n_magazines, each formatted with the count.
                val magazinesString = if (magazineCount == 1) resources.getString(R.string.n_magazine) else resources.getString(R.string.n_magazines)
                userInfoView.setText(Format.format(magazinesString, magazineCount))
                userInfoView.visibility = View.VISIBLE
            }
        } else {
            // Anonymous users get placeholder name and info texts and the default avatar, and the
            // info line is always shown.
            val resources = activity.resources
            userNameView.setText(resources.getString(R.string.fl_account_edit_title))
            userInfoView.setText(resources.getString(R.string.flipboard_account_username_placeholder_text))
            userInfoView.visibility = View.VISIBLE
            avatarView.setImageResource(R.drawable.avatar_default)
        }
    }

    /** Open account page.  */
    /* package-local */ internal fun openAccount() {
        ProfileFragment().show(activity, "profile")
    }

    /** Open notifications page.  */
    /* package-local */ internal fun openNotifications() {
        NotificationsFragment().show(activity, "notifications")
    }

    override fun getCount(): Int {
        // Two pages with a cover, one without it.
        return if (PageIndex.isCoverEnabled) 2 else 1
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // With covers enabled, position 0 is the cover and 1 is the tiles. With "no_cover", the
        // cover position is -1, so position 0 maps to the tiles. Any other position throws.
        val page = when (position) {
            PageIndex.coverPosition -> coverPage
            PageIndex.tocPosition -> tocPage
            else -> throw IllegalArgumentException("position doesn't exist: " + position)
        }
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        val page = when (position) {
            PageIndex.coverPosition -> coverPage
            PageIndex.tocPosition -> tocPage
            else -> throw IllegalArgumentException("position doesn't exist: " + position)
        }
        // Removes the shared view without discarding it, so a later instantiateItem can add it
        // again.
        container.removeView(page)
    }

    override fun isViewFromObject(view: View, item: Any): Boolean {
        // instantiateItem returns the page view itself, so the view and the item are compared
        // directly.
        return view == item
    }

    /* package-local */ internal object PageIndex {
        val isCoverEnabled: Boolean
            get() {
                // Any value other than "no_cover" keeps the cover, including "open_on_tiles".
                val coverType = FirebaseRemoteConfig.getInstance().getString("tablet_toc_cover_type")
                return coverType != "no_cover"
            }

        val coverPosition: Int
            get() = if (isCoverEnabled) 0 else -1

        /* package-local */ internal val tocPosition: Int
            get() = if (isCoverEnabled) 1 else 0
    }

    companion object {

        /**
         * Lives in the companion, so it takes the adapter to reach its private activity.
         */
        private fun openSearch(pagerAdapter: TocPagerAdapter) {
            SearchFragment().show(pagerAdapter.activity, "search")
        }
    }
}
