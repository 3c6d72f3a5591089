/*
 * Supplies the profile page as a fragment whose view is a ProfilePageView built for the hosting
 * activity.
 */
package flipboard.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.gui.base.BaseFragment
import flipboard.gui.board.ProfilePageView
import flipboard.toolbox.findActivity

/**
 * Fragment for showing the profile page.
 */
class ProfileFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The cast requires the context's activity to be a FlipboardActivity; any other type
        // throws ClassCastException.
        val view = ProfilePageView(inflater.context.findActivity() as FlipboardActivity)
        return view
    }
}
