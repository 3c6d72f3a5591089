package flipboard.gui.toc

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import flipboard.gui.section.SectionNavigator
import flipboard.res.R
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.observeOnMain
import flipboard.util.ImageManager
import flipboard.util.bindTo

/**
 * The tablet contents' cover: the top story of the cover stories, its image filling the page
 * and its title over it.
 */
class CoverPage : FrameLayout {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Shows the first cover story that has an image (or the first one), again each time the cover
     * stories are fetched; stories never fetched or out of date are fetched now.
     */
    fun initialize() {
        show()
        val coverStories = FlipboardManager.instance.user.coverStories ?: return
        coverStories.itemEventBus.events()
                .filter { it is Section.SectionItemEvent.FetchEnded }
                .observeOnMain()
                .bindTo(this)
                .subscribe { show() }
        if (coverStories.needsUpdate() && !coverStories.isFetching) {
            FeedUpdater.refreshSection(coverStories, true)
        }
    }

    private fun show() {
        val imageView = findViewById<ImageView>(R.id.toc_cover_page_image)
        val titleView = findViewById<TextView>(R.id.toc_cover_page_title)
        val items = FlipboardManager.instance.user.coverStories?.items ?: emptyList()
        val item = items.firstOrNull { it.availableImage != null } ?: items.firstOrNull()
        titleView.text = item?.title
        val image = item?.availableImage
        if (image != null) {
            ImageManager.with(context).placeholder(R.color.cover_placeholder_background).load(image).into(imageView)
        } else {
            imageView.setImageResource(R.color.cover_placeholder_background)
        }
        // a tap opens the cover stories
        setOnClickListener {
            FlipboardManager.instance.user.coverStories?.let { SectionNavigator.forSection(it).launchSection(context, "toc_cover") }
        }
    }
}
