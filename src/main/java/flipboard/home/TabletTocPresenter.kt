/*
 * Builds the horizontal FlipView and its TocPagerAdapter for the tablet table of contents, and
 * starts on the tiles page when remote config asks for it.
 */
package flipboard.home

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipView

/**
 * Presenter for [TabletTocActivity] (see [FlipPagerAdapter]).
 */
internal class TabletTocPresenter(activity: FlipboardActivity) {
    /* package-local */ internal val contentView: FlipView
    val pagerAdapter: TocPagerAdapter

    init {
        contentView = FlipView(activity)
        contentView.setOrientation(FlipView.Orientation.HORIZONTAL)
        pagerAdapter = TocPagerAdapter(activity, contentView)
        contentView.adapter = pagerAdapter

        // "open_on_tiles" still leaves covers enabled, so this starts at page 1 with the cover
        // before it.
        if (FirebaseRemoteConfig.getInstance().getString("tablet_toc_cover_type") == "open_on_tiles") {
            contentView.setCurrentItem(TocPagerAdapter.PageIndex.tocPosition)
        }
    }
}
