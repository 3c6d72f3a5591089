package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import flipboard.flip.FlipPager
import flipboard.gui.FirstLaunchCoverView
import flipboard.gui.firstrun.FirstRunPagerAdapter
import flipboard.model.FirstRunSection
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FirstLaunchHelper

/**
 * The first screen on a first launch: the app's cover; "continue" leads to the first-run pages
 * (the categories the server's first-launch file offers, with a sign-in page before them) when
 * the file offers some, and from there (or straight away without them) to picking topics.
 */
class FirstLaunchActivity : FlipboardActivity() {
    /** The first-run pages, once shown. */
    var firstRunPager: FlipPager? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        usesDefaultBehavior = false
        val cover = FirstLaunchCoverView(this)
        setContentView(cover)
        cover.continueButton.setOnClickListener { showFirstRunPages() }
        FirstLaunchHelper.showFirstLaunchMessage(this)
    }

    private fun showFirstRunPages() {
        val config = ConfigManager.getFirstLaunchConfig()
        if (config == null || config.SectionsToChooseFrom.isEmpty()) {
            openTopicPicker()
            return
        }
        val picked = FlipboardManager.instance.selectedFirstRunSections
        val pager = FlipPager(this)
        lateinit var adapter: FirstRunPagerAdapter
        adapter = FirstRunPagerAdapter(this, config,
                View.OnClickListener { signIn() },
                View.OnClickListener { onCategoriesPicked() },
                View.OnClickListener { tile ->
                    // the grid has already toggled the tile
                    val section = tile.tag as FirstRunSection
                    if (tile.isSelected) picked.add(section) else picked.remove(section)
                    adapter.setDoneButtonEnabled(picked.isNotEmpty())
                },
                View.OnClickListener { pager.flipTo(0, true) })
        adapter.setDoneButtonEnabled(picked.isNotEmpty())
        pager.adapter = adapter
        pager.flipTo(1, false)
        setContentView(pager)
        firstRunPager = pager
    }

    /** The picked categories become the user's first sections; then the topics (or home, for an account). */
    private fun onCategoriesPicked() {
        val manager = FlipboardManager.instance
        val picked = manager.selectedFirstRunSections.toList()
        picked.forEachIndexed { i, section ->
            manager.user.addSection(Section(section, section.title), -1, true, true, i == picked.size - 1, "firstlaunch", null)
        }
        if (manager.user.flipboardAccount() == null) {
            openTopicPicker()
        } else {
            finishOnboarding()
        }
    }

    private fun signIn() {
        AccountLoginActivity.startForResult(this, true, true, "firstlaunch", REQUEST_SIGN_IN, false) { resultCode, _ ->
            if (resultCode == Activity.RESULT_OK) finishOnboarding()
        }
    }

    private fun finishOnboarding() {
        FlipboardManager.instance.onOnboardingFinished()
        startActivity(LaunchActivity.createIntent(this, "firstlaunch").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    private fun openTopicPicker() {
        TopicPickerActivity.start(this)
        finish()
    }

    override fun getPageName(): String = "firstlaunch_cover"

    companion object {
        private const val REQUEST_SIGN_IN = 24243
    }
}
