package flipboard.gui.search

import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.gui.HeaderView

/**
 * Search as a page of the home screen (a sheet, or the bottom navigation's search tab).
 */
class SearchPresenter(activity: FlipboardActivity, parent: ViewGroup?) : HeaderView {
    private val searchViewPresenter = SearchViewPresenter(activity, null, true, parent)

    override val view: View
        get() = searchViewPresenter.contentView

    fun onShown(navFrom: String?) {
        searchViewPresenter.onShown(navFrom)
    }

    fun onHidden() {
        searchViewPresenter.onHidden()
    }

    /** The page is shown (from [title], where the user came from). */
    override fun setTitle(title: String) {
        onShown(title)
    }

    /** The page was left. */
    override fun reset() {
        onHidden()
    }
}
