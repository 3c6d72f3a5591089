package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.support.v4.view.ViewPager
import android.view.View
import flipboard.app.R
import flipboard.gui.section.SectionUsageTracker
import flipboard.gui.section.SectionViewAdapter
import flipboard.model.FeedItem

/**
 * A storyboard: its title over a horizontal pager of the stories it holds. A tapped story goes to
 * the page's click listener (the story is the tile's tag); each page turn is reported and counted
 * as a view of the story shown.
 */
class StoryboardItemView(context: Context) : BasicItemView(context) {
    /** Gets the taps on the stories. */
    @set:JvmName("setStoryClickListener")
    var onClickListener: View.OnClickListener? = null

    /** Called on each horizontal page turn. */
    var onHorizontalPageChange: () -> Unit = {}

    private var sectionViewUsageTracker: SectionUsageTracker? = null
    private val pager: ViewPager

    init {
        inflate(context, R.layout.item_storyboard, this)
        pager = findViewById(R.id.storyboard_pager)
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                onHorizontalPageChange()
                trackStory(position)
            }
        })
    }

    fun setSectionViewUsageTracker(sectionViewUsageTracker: SectionUsageTracker?) {
        this.sectionViewUsageTracker = sectionViewUsageTracker
    }

    /** Light text on pages with a dark header background. */
    fun setViewFlags(viewFlags: SectionViewAdapter.ItemViewFlags) {
        titleView?.setTextColor(if (viewFlags.inverted) Color.WHITE else Color.BLACK)
    }

    override fun showItem(item: FeedItem) {
        super.showItem(item)
        pager.adapter = TilePagerAdapter(item.items.orEmpty(), onClickListener)
    }

    private fun trackStory(position: Int) {
        val section = section ?: return
        val story = feedItem.items?.getOrNull(position) ?: return
        // The storyboard itself is position 0, its stories follow.
        sectionViewUsageTracker?.trackView(section, story, position + 1)
    }
}
