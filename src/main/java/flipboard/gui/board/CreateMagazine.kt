package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.create_magazine.CreateCustomMagazineActivity

/**
 * Opens the magazine composer; its result comes back to the activity under
 * HomeCarouselActivity.REQUEST_CREATE_MAGAZINE (HomeCarouselActivity then opens the new magazine).
 */
fun openCreateMagazine(activity: FlipboardActivity, navFrom: String) {
    CreateCustomMagazineActivity.IntentFactory.start(activity, CreateCustomMagazineActivity.Type.Magazine, false, navFrom,
            HomeCarouselActivity.REQUEST_CREATE_MAGAZINE, null, null, null)
}
