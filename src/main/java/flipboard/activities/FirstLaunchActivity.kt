package flipboard.activities

import android.os.Bundle
import flipboard.gui.FirstLaunchCoverView
import flipboard.util.FirstLaunchHelper

/**
 * The first screen on a first launch: the app's cover; "continue" leads to picking topics.
 */
class FirstLaunchActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        usesDefaultBehavior = false
        val cover = FirstLaunchCoverView(this)
        setContentView(cover)
        cover.continueButton.setOnClickListener {
            TopicPickerActivity.start(this)
            finish()
        }
        FirstLaunchHelper.showFirstLaunchMessage(this)
    }

    override fun getPageName(): String = "firstlaunch_cover"
}
