package flipboard.gui.community

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import flipboard.gui.section.SectionUsageTracker
import flipboard.gui.section.item.AdItem
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The follow discovery page of a section: the sources suggested for the section's topic (else
 * its related sections), one FollowDiscoveryListItem row each, stacked in this view; a row's
 * follow button follows its source. Showing it stamps the section, so it is not suggested again
 * before the refresh interval has passed.
 */
class FollowDiscoveryListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs), AdItem {
    private var item: FeedItem? = null
    private var sectionViewUsageTracker: SectionUsageTracker? = null

    init {
        orientation = VERTICAL
    }

    fun setSectionViewUsageTracker(tracker: SectionUsageTracker?) {
        sectionViewUsageTracker = tracker
    }

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    override fun bind(section: Section?, item: FeedItem) {
        this.item = item
        removeAllViews()
        if (section == null) {
            return
        }
        for (suggestion in section.followDiscoverySections) {
            addRow({ Section(suggestion.configSection) }) { it.setItem(suggestion.configSection) }
        }
        // without suggestions from the content guide: the related sections the page was placed for
        if (section.followDiscoverySections.isEmpty()) {
            for (link in section.relatedSections) {
                val recommendation = Section.RecommendationItem().apply {
                    remoteId = link.remoteid
                    title = link.title
                    description = link.description
                    image = link.image
                }
                addRow({ Section(link) }) { it.setItem(recommendation) }
            }
        }
        section.tocSection.lastShownFollowDiscoveryTimeMillis = System.currentTimeMillis()
        sectionViewUsageTracker?.trackView(section, item, 0)
    }

    /**
     * A row shown by [show], whose follow button follows the section [follow] makes (synced with
     * the user's contents; addSection keeps the user's own section of that id when there is one).
     * A row with no section id has no follow button wired.
     */
    private fun addRow(follow: () -> Section, show: (FollowDiscoveryListItem) -> Unit) {
        val row = FollowDiscoveryListItem(context)
        show(row)
        row.onFollow = { followed ->
            FlipboardManager.instance.user.addSection(follow(), -1, true, true, true, "follow_discovery", null)
            show(followed)
        }
        addView(row)
    }
}
