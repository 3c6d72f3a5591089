package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A view that shows an item of a section.
 */
interface SectionBinder {
    fun bind(section: Section, item: FeedItem)
}
