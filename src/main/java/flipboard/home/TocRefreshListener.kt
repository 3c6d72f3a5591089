package flipboard.home

import android.view.View
import flipboard.gui.personal.TocPresenter

/**
 * The contents page's refresh button: reloads the followed sections.
 */
class TocRefreshListener(private val presenter: TocPresenter) : View.OnClickListener {
    override fun onClick(view: View) {
        presenter.refresh()
    }
}
