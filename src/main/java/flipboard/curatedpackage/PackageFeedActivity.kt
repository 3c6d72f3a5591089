/*
 * Hosts a package feed screen for the section whose id arrives in the launching intent, and
 * finishes at once when the id is missing. A SectionFeedController supplies the root view, the
 * adapter and the usage state. On resume, usage tracking starts or resumes and impressions are
 * recorded for visible rows. On pause, usage is ended or only paused. getFeedItems maps the
 * visible rows back to their underlying feed items.
 */
package flipboard.curatedpackage

import android.os.Bundle
import com.google.firebase.perf.metrics.AppStartTrace
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

class PackageFeedActivity : FlipboardActivity() {
    /**
     * Assigned only in onCreate, after the section id check.
     */
    private lateinit var presenter: SectionFeedController
    private var section: Section? = null

    override fun getPageName(): String? {
        return "package_feed"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.curatedpackage.PackageFeedActivity")
        super.onCreate(savedInstanceState)
        val sectionIdentifier = intent.getStringExtra(EXTRA_SECTION_ID)
        // Without an id there is nothing to show, so the activity closes before setting up the
        // window or the controller.
        if (sectionIdentifier == null) {
            finish()
            return
        }
        setupWindow()
        val section = FlipboardManager.instance.user.findSection(sectionIdentifier)
        val navFrom = intent.getStringExtra(EXTRA_NAV_FROM)
        presenter = SectionFeedController(this, section, navFrom)
        this.section = section
        setContentView(presenter.rootView)
    }

    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.curatedpackage.PackageFeedActivity")
        super.onStart()
    }

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.curatedpackage.PackageFeedActivity")
        super.onResume()
        // A paused usage session is resumed rather than restarted, so a pause flagged by
        // pauseUsageOnly keeps a single session.
        if (presenter.sectionState.usage.isPaused) {
            presenter.sectionState.onResume()
        } else {
            presenter.sectionState.start(presenter.section, presenter.navFrom)
        }
        // Records impressions for whatever rows are on screen each time the activity resumes.
        presenter.trackImpressions(presenter.feedAdapter.getVisibleItems())
    }

    override fun onPause() {
        super.onPause()
        // Either only pause the usage session (and clear the flag) or end it
        if (presenter.pauseUsageOnly) {
            presenter.sectionState.onPause()
            // Clearing the flag means the next pause ends the session, unless something sets the
            // flag again first.
            presenter.pauseUsageOnly = false
        } else {
            presenter.sectionState.stop(presenter.section, presenter.navFrom)
        }
    }

    override fun getSection(): Section? {
        return section
    }

    /**
     * Rows that keep a source item yield it, header rows yield their cover item, and other rows,
     * such as action or group header rows, are dropped. Each remaining item is then converted
     * through legacyItem.
     */
    override fun getFeedItems(): List<FeedItem> {
        return presenter.feedAdapter.getVisibleItems()
                .mapNotNull { packageItem ->
                    when (packageItem) {
                        is ValidPackageItem<*> -> packageItem.item
                        is PackageHeaderItem -> packageItem.coverItem
                        else -> null
                    }
                }
                .map { it.legacyItem }
    }

    companion object {
        const val EXTRA_SECTION_ID = "extra_section_id"
        const val EXTRA_NAV_FROM = "extra_nav_from"
    }
}
