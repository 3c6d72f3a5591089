package flipboard.social

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import flipboard.res.R

/**
 * Shares an item's url with another app: started from the share button of a custom tab, with the
 * extras "source_url" (what is shared), "item_id", "extra_section_id" and "flipboard_nav_from".
 * Shows the system chooser and finishes; without a url it finishes at once.
 */
class IntentShareActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra(EXTRA_SOURCE_URL)
        if (!url.isNullOrBlank()) {
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, url)
            }
            startActivity(Intent.createChooser(send, getString(R.string.share_item_chooser_title)))
        }
        finish()
    }

    companion object {
        const val EXTRA_SOURCE_URL = "source_url"
    }
}
