package flipboard.gui.section

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.ActivityHost
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.SectionFetcher

/**
 * Shows one section as flip pages (a [SectionPageView]) inside a SectionActivity. The arguments
 * name the section, where the user came from and whether cached items may be shown first.
 */
class SectionViewFragment : Fragment() {

    var pageView: SectionPageView? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val args = arguments ?: return null
        val sectionId = args.getString(SectionArguments.sectionIdKey()) ?: return null
        val section = FlipboardManager.instance.user.getSectionById(sectionId) ?: return null
        val navFrom = args.getString(SectionArguments.navFromKey()) ?: "unknown"
        val fromCache = args.getBoolean(SectionArguments.fromCacheKey(), true)
        val view = SectionPageView(navFrom, fromCache, section, activity as? ActivityHost, true) {
            activity as? FlipboardActivity
        }
        view.showPullToRefresh = true
        view.onCreate(savedInstanceState?.getBundle(STATE_PAGE))
        pageView = view
        // A section opened stale (or never loaded) is fetched once its pages listen for the items.
        if (section.needsUpdate() && !section.isFetching) {
            SectionFetcher.refresh(section, false)
        }
        return view.contentView
    }

    override fun onResume() {
        super.onResume()
        pageView?.setVisible(true, false)
    }

    override fun onPause() {
        pageView?.setVisible(false, false)
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        pageView?.saveState()?.let { outState.putBundle(STATE_PAGE, it) }
    }

    override fun onDestroyView() {
        pageView?.destroy()
        pageView = null
        super.onDestroyView()
    }

    companion object {
        const val EXTRA_IS_TABLET = "extra_is_tablet"
        private const val STATE_PAGE = "section_page"
    }
}
