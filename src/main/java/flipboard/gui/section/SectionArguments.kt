package flipboard.gui.section

/**
 * Keys of the arguments a SectionViewFragment is created with.
 */
object SectionArguments {
    private const val SECTION_ID = "section_id"
    private const val NAV_FROM = "nav_from"
    private const val FROM_CACHE = "from_cache"

    @JvmStatic
    fun sectionIdKey() = SECTION_ID

    @JvmStatic
    fun navFromKey() = NAV_FROM

    @JvmStatic
    fun fromCacheKey() = FROM_CACHE
}
