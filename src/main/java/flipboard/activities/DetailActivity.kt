package flipboard.activities

import android.os.Bundle
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import flipboard.collect.CollectUtil
import flipboard.detail.DetailPresenter
import flipboard.gui.FLWebView
import flipboard.model.FeedItem
import flipboard.res.R
import flipboard.service.FlipboardManager
import flipboard.util.HappyUserTracker
import flipboard.util.ImageManager

/**
 * An item of a section in detail ("extra_current_item" in "extra_section_id"): the article reader
 * for items it can show, the image filling the screen for "extra_full_screen", else the item's
 * page in a web view or its text. Also the base of the other reader screens, so links can tell
 * they are in one.
 */
open class DetailActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // subclasses that get their items another way show them themselves
        if (intent.hasExtra(EXTRA_ITEM_ID)) {
            showItem()
            // an item opened in the reader counts as a read, toward the rate-me card
            if (savedInstanceState == null && !isFinishing) {
                HappyUserTracker.incrementDetailViews()
            }
        }
    }

    private fun showItem() {
        val sectionId = intent.getStringExtra(EXTRA_SECTION_ID)
        val itemId = intent.getStringExtra(EXTRA_ITEM_ID)
        val section = sectionId?.let { FlipboardManager.instance.user.findSection(it) }
        val item = itemId?.let { section?.getItem(it) }
        if (item == null) {
            toaster().showError(getString(R.string.please_try_again_later))
            finish()
            return
        }
        val image = item.availableImage
        val detailItem = CollectUtil.toDetailItem(item, false)
        when {
            intent.getBooleanExtra(EXTRA_FULL_SCREEN, false) && image != null -> {
                val imageView = ImageView(this)
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                imageView.contentDescription = item.title
                setContentView(imageView)
                ImageManager.with(this).load(image).into(imageView)
            }
            detailItem != null -> {
                val presenter = DetailPresenter(this, sectionId!!, listOf(detailItem), 0)
                setContentView(presenter.pager)
            }
            !item.sourceURL.isNullOrEmpty() -> {
                val webView = FLWebView(this)
                setContentView(webView)
                webView.loadUrl(item.sourceURL)
            }
            else -> setContentView(textView(item))
        }
    }

    private fun textView(item: FeedItem): ScrollView {
        val text = TextView(this)
        val padding = (resources.displayMetrics.density * 16).toInt()
        text.setPadding(padding, padding, padding, padding)
        text.text = listOfNotNull(item.title, intent.getStringExtra(EXTRA_AUTHOR_DISPLAY_NAME), item.text).joinToString("\n\n")
        return ScrollView(this).also { it.addView(text) }
    }

    override fun getPageName(): String? = if (intent.hasExtra(EXTRA_ITEM_ID)) "item" else null

    companion object {
        const val EXTRA_ITEM_ID = "extra_current_item"
        const val EXTRA_SECTION_ID = "extra_section_id"
        const val EXTRA_FULL_SCREEN = "extra_full_screen"
        const val EXTRA_AUTHOR_DISPLAY_NAME = "extra_author_display_name"
    }
}
