package flipboard.gui.board

import flipboard.gui.section.SectionPageView
import flipboard.service.Section

/**
 * A page of the home carousel: a section page, or the board creator page that is always last.
 * [viewType] holds the position last reported for the page's view (see CarouselAdapter).
 */
sealed class CarouselPage(var viewType: Int) {

    class CreatorItem(viewType: Int) : CarouselPage(viewType) {
        override fun toString(): String = "CREATOR"
    }

    class SectionCarouselPage(viewType: Int, val section: Section) : CarouselPage(viewType) {
        /** The SectionPageView rendering this page while its view exists. */
        var sectionItemView: SectionPageView? = null

        override fun toString(): String = section.title + " : " + section.tocSection.remoteid
    }
}
