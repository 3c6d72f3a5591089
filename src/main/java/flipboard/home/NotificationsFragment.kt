/*
 * Hosts a NotificationsPresenter's view. On resume it refreshes the presenter and reports it shown
 * from "toc". On pause it reports it hidden, and when the view is destroyed it clears it. The
 * presenter is null until onCreateView runs, so earlier callbacks do nothing.
 */
package flipboard.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.gui.base.BaseFragment
import flipboard.gui.notifications.NotificationsPresenter

/**
 * The notifications in a panel over the tablet contents.
 */
class NotificationsFragment : BaseFragment() {
    private var presenter: NotificationsPresenter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The cast requires a FlipboardActivity host; any other activity throws
        // ClassCastException.
        val notificationsPresenter = NotificationsPresenter(activity as FlipboardActivity)
        presenter = notificationsPresenter
        (notificationsPresenter.view.parent as? ViewGroup)?.removeView(notificationsPresenter.view)
        return notificationsPresenter.view
    }

    override fun onResume() {
        super.onResume()
        presenter?.refresh()
        presenter?.onShown("toc")
    }

    override fun onPause() {
        // The presenter is told it is hidden before the fragment itself pauses.
        presenter?.onHidden()
        super.onPause()
    }

    override fun onDestroyView() {
        // Cleared before the view goes away.
        presenter?.clear()
        super.onDestroyView()
    }
}
