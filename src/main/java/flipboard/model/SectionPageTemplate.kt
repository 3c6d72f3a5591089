/*
 * Describes a page layout template with a list of item areas, optional landscape areas, size
 * bounds in dp and first-page rules. getAreas picks the area list for the orientation, and each
 * Area maps its own coordinates for that orientation.
 */
package flipboard.model

class SectionPageTemplate(
    val name: String,
    val description: String,
    val types: List<String>,
    val minWidthDp: Int = 0,
    val minHeightDp: Int = 0,
    val maxWidthDp: Int = Int.MAX_VALUE,
    val maxHeightDp: Int = Int.MAX_VALUE,
    val maxFrequency: Float = 0.0f,
    val areas: List<Area>,
    val areasLandscape: List<Area>? = null,
    val allowedAsFirstPage: Boolean = false,
    val allowedAsFirstPageForPriorityOrdered: Boolean = false,
    val tweetList: Boolean = false
) {

    /**
     * Counts the portrait areas, even when a separate landscape list exists.
     */
    val numberOfItems: Int
        get() = areas.size


    /**
     * In landscape, falls back to the portrait areas when no landscape list is given.
     */
    fun getAreas(portrait: Boolean): List<Area> {
        return if (!portrait && areasLandscape != null) areasLandscape else areas
    }

    /**
     * Evaluates as (allowedAsFirstPage && !portrait) || allowedAsFirstPageForPriorityOrdered, so
     * the priority flag allows any orientation. For example, allowedAsFirstPage true in portrait
     * with the priority flag false gives false.
     */
    fun isAllowedAsFirstPage(portrait: Boolean): Boolean {
        return allowedAsFirstPage && !portrait || allowedAsFirstPageForPriorityOrdered
    }


    class Area(
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
        val fullBleedPortrait: Boolean = false,
        val fullBleedLandscape: Boolean = false,
        val landscapeArea: Boolean = false
    ) {

        /**
         * In landscape, unless landscapeArea is set, width and height swap, and x and y swap in
         * the getters below. For example, x 0.25, y 0, width 0.5 and height 1 become x 0, y 0.25,
         * width 1 and height 0.5.
         */
        fun getWidth(portrait: Boolean): Float {
            return if (portrait || landscapeArea) width else height
        }

        fun getHeight(portrait: Boolean): Float {
            return if (portrait || landscapeArea) height else width
        }

        fun getX(portrait: Boolean): Float {
            return if (portrait || landscapeArea) x else y
        }

        fun getY(portrait: Boolean): Float {
            return if (portrait || landscapeArea) y else x
        }
    }
}
