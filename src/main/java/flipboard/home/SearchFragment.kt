/*
 * Hosts a SearchViewPresenter's content view. It reports the presenter shown on resume and hidden
 * on pause. The navigation origin travels in the arguments bundle set by newInstance.
 */
package flipboard.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.gui.base.BaseFragment
import flipboard.gui.search.SearchViewPresenter

/**
 * Search in a panel over the tablet contents.
 */
class SearchFragment : BaseFragment() {
    private var presenter: SearchViewPresenter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A new presenter is created each time the view is created.
        val searchPresenter = SearchViewPresenter(activity as FlipboardActivity, null, false, container)
        presenter = searchPresenter
        return searchPresenter.contentView
    }

    override fun onResume() {
        super.onResume()
        // Falls back to "toc" when the fragment was built without newInstance or without that
        // argument.
        presenter?.onShown(arguments?.getString(ARG_NAV_FROM) ?: "toc")
    }

    override fun onPause() {
        presenter?.onHidden()
        super.onPause()
    }

    companion object {
        private const val ARG_NAV_FROM = "nav_from"

        /**
         * The origin goes in the fragment arguments, which Android keeps when it re-creates the
         * fragment.
         */
        fun newInstance(navFrom: String): SearchFragment = SearchFragment().also {
            it.arguments = Bundle().apply { putString(ARG_NAV_FROM, navFrom) }
        }
    }
}
