/*
 * Hosts one SectionViewFragment for the section named by the "extra_section_id" intent extra and
 * forwards activity-level hooks to it. On a fresh start it builds the fragment's arguments from
 * the intent and adds the fragment under the tag "section"; after recreation it looks up that tag
 * instead. The section field is reused by onDetachedFromWindow, getSection and onDestroy, and
 * sectionFragment by onActivityResult and getFeedItems. An intent extra can also make it close
 * every other open SectionActivity shortly after it starts.
 */
package flipboard.activities

import android.content.Intent
import android.os.Bundle
import com.google.firebase.perf.metrics.AppStartTrace
import flipboard.gui.search.SearchPhoneActivity
import flipboard.gui.section.SectionArguments
import flipboard.gui.section.SectionViewFragment
import flipboard.model.FeedItem
import flipboard.resources.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ActivityVisitor

/**
 * An activity for browsing section content.
 * <p>
 * {@link SectionActivity} is a simple wrapper for {@link flipboard.gui.section.SectionViewFragment}.
 * All browsing logic is handled in {@link flipboard.gui.section.SectionViewFragment}.
 *
 * @see flipboard.gui.section.SectionViewFragment
 */
class SectionActivity : FlipboardActivity() {

    /**
     * Looked up among the user's sections by id, so it stays null when the id matches none.
     */
    private var section: Section? = null
    @JvmField
    var sectionFragment: SectionViewFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.SectionActivity")
        // Passing null to super.onCreate means no saved fragments are restored for an activity
        // that will not build its own content.
        if (isFinishing || launchBlocked) {
            super.onCreate(null)
            // opened from outside before the first run is done: the launch flow runs instead
            if (!isFinishing) prepareLaunch()
            return
        } else {
            super.onCreate(savedInstanceState)
        }

        this.prepareLaunch()
        setContentView(R.layout.fragment_container)

        if (savedInstanceState == null) {
            // Gather data
            val intent = getIntent()
            val sectionId: String = intent.getStringExtra("extra_section_id")
            section = FlipboardManager.instance.getUser().getSectionById(sectionId)
            val navFrom: String = intent.getStringExtra("flipboard_nav_from")
            val isTabletExtra = intent.getBooleanExtra(SectionViewFragment.EXTRA_IS_TABLET, false)
            // Tablet mode is used if the activity has navigated, the caller asked for it, or the
            // layout is not the phone one; for example, a phone layout with no extra and no
            // navigation gives false.
            val isTablet = hasNavigated
                    || isTabletExtra
                    || !isPhoneLayout
            val args = Bundle(2)
            args.putString(SectionArguments.sectionIdKey(), sectionId)
            args.putString(SectionArguments.navFromKey(), navFrom)
            args.putBoolean(SectionArguments.fromCacheKey(), true)
            args.putBoolean(SectionViewFragment.EXTRA_IS_TABLET, isTablet)

            // Create new fragment and apply arguments
            val sectionFragment = SectionViewFragment()
            sectionFragment.arguments = args
            this.sectionFragment = sectionFragment

            // Add fragment
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, sectionFragment, "section").commit()
        } else {
            // Restore fragment
            section = FlipboardManager.instance.getUser().getSectionById(getIntent().getStringExtra("extra_section_id"))
            // The tag must match the "section" tag used when the fragment was added.
            sectionFragment = getSupportFragmentManager().findFragmentByTag("section") as SectionViewFragment
        }
    }

    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.SectionActivity")
        super.onStart()
        val intent = getIntent()
        val shouldFinishOtherSectionActivities = intent.getBooleanExtra("should_finish_other_section_activities", false)
        if (shouldFinishOtherSectionActivities) {
            // After a 300 ms delay, every other SectionActivity is finished, while this one is
            // skipped by identity.
            FlipboardManager.instance.postDelayed(300L) {
                FlipboardActivity.forEachActivityOfType(SectionActivity::class.java, object : ActivityVisitor<SectionActivity> {
                    override fun visit(activity: SectionActivity) {
                        if (activity !== this@SectionActivity) {
                            activity.finish()
                        }
                    }
                })
                // Removing the extra keeps a later onStart of this same activity from repeating
                // the sweep.
                intent.removeExtra("should_finish_other_section_activities")
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Records this activity's section as current, with no item, each time its window detaches.
        FlipboardManager.instance.setCurrentSectionAndItem(section, null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (sectionFragment != null) {
            // Only the low 16 bits of the request code are passed on; for example, 0x10005 arrives
            // at the fragment as 5.
            sectionFragment!!.onActivityResult(requestCode and 0xffff, resultCode, data)
        }
    }

    override fun onSearchRequested(): Boolean {
        SearchPhoneActivity.start(this, null)
        return true
    }

    override fun getPageName(): String {
        return "section"
    }

    override fun getSection(): Section? {
        return section
    }

    override fun getFeedItems(): List<FeedItem>? {
        // Null until both the fragment and its page view exist.
        return if (sectionFragment == null || sectionFragment!!.pageView == null) {
            null
        } else sectionFragment!!.pageView!!.getCurrentPageItems()
    }

    override fun onDestroy() {
        if (section != null) {
            // The section comes from the user's section list and outlives this activity, so its
            // listener is cleared here.
            section!!.listener = null
        }
        super.onDestroy()
    }

    public override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.SectionActivity")
        super.onResume()
    }
}
