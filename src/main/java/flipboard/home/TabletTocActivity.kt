/*
 * Launches the tablet table of contents: it records start-up trace times, shows the presenter's
 * FlipView, and can jump to a sub-page named by an intent extra. createIntent writes an Action
 * name into that extra and onCreate reads it back through parseAction, so both sides rely on the
 * same enum names. The FlipView's state is saved into and restored from the bundle under one key.
 */
package flipboard.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import com.google.firebase.perf.metrics.AppStartTrace
import flipboard.activities.FlipboardActivity
import flipboard.service.AlertHelper
import flipboard.service.Flap
import flipboard.service.FlipboardManager

/**
 * Tablet table of contents activity, where left page is used for showing
 * covers and right page is used to show the account header and tiles.
 */
class TabletTocActivity : FlipboardActivity() {
    /**
     * Created on first use, which happens in onCreate when the content view is set, so the
     * FlipView and adapter exist before any action is applied.
     */
    private val presenter by lazy { TabletTocPresenter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.home.TabletTocActivity")
        prepareLaunch()
        super.onCreate(savedInstanceState)
        usesDefaultBehavior = false

        setContentView(presenter.contentView)
        setActiveView(presenter.contentView)

        // An absent extra, or a name that matches no Action, gives null, and no sub-page opens.
        val action = intent.getStringExtra(EXTRA_OPEN_ACTION)?.let { parseAction(it) }
        if (action != null) {
            when (action) {
                Action.OPEN_PROFILE -> presenter.pagerAdapter.openAccount()
                Action.OPEN_NOTIFICATIONS -> presenter.pagerAdapter.openNotifications()
                // This is page 1 when covers are enabled, or page 0 when remote config turns them
                // off.
                Action.OPEN_TILES_PAGE -> presenter.contentView.setCurrentItem(TocPagerAdapter.PageIndex.tocPosition)
            }
        }
        val user = FlipboardManager.instance.user
        // Sync runs only when the user reports it is due at the current time; the typed null makes
        // the call resolve to the overload that takes a Flap.SyncObserver.
        if (user.needsSync(System.currentTimeMillis())) {
            user.sync(null as Flap.SyncObserver?)
        }
    }

    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.home.TabletTocActivity")
        super.onStart()
    }

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.home.TabletTocActivity")
        super.onResume()
        AlertHelper.showStartupAlerts(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        val state = presenter.contentView.onSaveInstanceState()
        outState.putParcelable(STATE_PRESENTER, state)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Expects the entry written by onSaveInstanceState; if it is absent, the non-null
        // assertion throws.
        presenter.contentView.onRestoreInstanceState(savedInstanceState.getParcelable<Parcelable>(STATE_PRESENTER)!!)
    }

    override fun getPageName(): String {
        return "tablet_toc"
    }

    enum class Action {
        OPEN_PROFILE,
        OPEN_TILES_PAGE,
        OPEN_NOTIFICATIONS
    }

    companion object {
        private const val EXTRA_OPEN_ACTION = "open_profile"
        private const val STATE_PRESENTER = "presenter_state"

        private fun parseAction(string: String): Action? {
            try {
                // valueOf matches exact, case-sensitive names, so "OPEN_PROFILE" parses but
                // "open_profile" returns null.
                return Action.valueOf(string)
            } catch (ignore: IllegalArgumentException) {
                return null
            }

        }

        /**
         * Create an intent for an [TabletTocActivity].
         *
         * @param openAction indicates whether the activity should open a sub-page immediately after launch. If null,
         * no sub-page opens.
         */
        fun createIntent(context: Context, openAction: Action?): Intent {
            val intent = Intent(context, TabletTocActivity::class.java)
            if (openAction != null) {
                intent.putExtra(EXTRA_OPEN_ACTION, openAction.name)
            }
            return intent
        }
    }
}
