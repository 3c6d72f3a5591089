package flipboard.home

import flipboard.activities.FlipboardActivity
import flipboard.gui.search.SearchPhoneActivity
import flipboard.service.FlipboardManager

/**
 * Opens search: a panel over the tablet contents, a screen of its own on phones.
 */
class SearchOpener {
    fun open(activity: FlipboardActivity, navFrom: String) {
        if (FlipboardManager.instance.isTablet()) {
            SearchFragment.newInstance(navFrom).show(activity, "search")
        } else {
            SearchPhoneActivity.start(activity, null)
        }
    }
}
