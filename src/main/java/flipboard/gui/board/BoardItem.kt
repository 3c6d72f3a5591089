package flipboard.gui.board

import flipboard.gui.section.SectionPageView
import flipboard.service.Section

/**
 * The private constructor limits subclasses to the nested item types below.
 */
internal abstract class BoardItem private constructor(
        /**
         * View type of this item.
         */
        internal var viewType: Int) {

    internal class CreatorItem(viewType: Int) : BoardItem(viewType) {

        override fun toString(): String {
            return "CREATOR"
        }
    }

    internal class SectionItem(
            viewType: Int,
            /**
             * The Section this item handles.
             */
            val section: Section) : BoardItem(viewType) {

        /**
         * The SectionPageView used to render this, when displayed on screen.
         */
        internal var sectionItemView: SectionPageView? = null

        override fun toString(): String {
            return section.title + " : " + section.sectionInfo.remoteid
        }
    }

}
