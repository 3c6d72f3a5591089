/*
 * Defines a closed set of section list item kinds. Each kind passes its own integer type constant
 * to the private base constructor, so the type value tells which subclass an item is.
 */
package flipboard.gui.section.component

import flipboard.model.Magazine
import flipboard.model.TocSection

/**
 * Base class for all components of section
 */
sealed class SectionComponent private constructor(val type: Int) {

    companion object {
        const val TYPE_TITLE = 0
        const val TYPE_MAGAZINE = 1
        const val TYPE_BOARD = 2
        fun getTitleType() = TYPE_TITLE
    }

    class TitleComponent(val title: String) : SectionComponent(TYPE_TITLE)

    class MagazineComponent(val magazine: Magazine) : SectionComponent(TYPE_MAGAZINE)

    class BoardComponent(val boardInfo: TocSection) : SectionComponent(TYPE_BOARD)

}
