package flipboard.gui.section

import flipboard.model.SectionPageTemplate
import flipboard.model.SectionPageTemplate.Area

/**
 * The page templates a section's items are laid out with. Areas are fractions of the page, in
 * portrait; landscape swaps the axes unless an area says otherwise.
 */
object PageTemplates {

    /** One item filling the page; also the page for albums, covers, storyboards and ads. */
    @JvmField
    val defaultTemplate = SectionPageTemplate("single", "one item, full page", listOf("post"),
            areas = listOf(Area(0f, 0f, 1f, 1f, fullBleedPortrait = true, fullBleedLandscape = true)),
            allowedAsFirstPage = true, allowedAsFirstPageForPriorityOrdered = true)

    @JvmField
    val image = SectionPageTemplate("image", "one picture, full bleed", listOf("image"),
            areas = listOf(Area(0f, 0f, 1f, 1f, fullBleedPortrait = true, fullBleedLandscape = true)),
            maxFrequency = 0.25f, allowedAsFirstPage = true)

    @JvmField
    val twoUp = SectionPageTemplate("two-up", "two items stacked", listOf("post", "post"),
            areas = listOf(Area(0f, 0f, 1f, 0.5f), Area(0f, 0.5f, 1f, 0.5f)),
            allowedAsFirstPage = true, allowedAsFirstPageForPriorityOrdered = true)

    @JvmField
    val heroAndTwo = SectionPageTemplate("hero-two", "a large picture over two items", listOf("image", "post", "post"),
            areas = listOf(Area(0f, 0f, 1f, 0.5f, fullBleedPortrait = true), Area(0f, 0.5f, 1f, 0.25f), Area(0f, 0.75f, 1f, 0.25f)),
            allowedAsFirstPage = true, allowedAsFirstPageForPriorityOrdered = true)

    @JvmField
    val threeRows = SectionPageTemplate("three-rows", "three items stacked", listOf("status", "status", "status"),
            areas = listOf(Area(0f, 0f, 1f, 1f / 3), Area(0f, 1f / 3, 1f, 1f / 3), Area(0f, 2f / 3, 1f, 1f / 3)),
            maxFrequency = 0.5f)

    /** A franchise's cover: one large item over two side by side. */
    @JvmField
    val threeUpCover = SectionPageTemplate("three-up-cover", "franchise cover of three", listOf("image", "post", "post"),
            areas = listOf(Area(0f, 0f, 1f, 0.6f, fullBleedPortrait = true), Area(0f, 0.6f, 0.5f, 0.4f), Area(0.5f, 0.6f, 0.5f, 0.4f)),
            allowedAsFirstPage = true)

    @JvmField
    val fourUpGrid = SectionPageTemplate("four-up-grid", "two by two grid", listOf("post", "post", "post", "post"),
            areas = listOf(Area(0f, 0f, 0.5f, 0.5f), Area(0.5f, 0f, 0.5f, 0.5f), Area(0f, 0.5f, 0.5f, 0.5f), Area(0.5f, 0.5f, 0.5f, 0.5f)))

    /** Numbered sections on a phone-sized tablet list three items a page. */
    @JvmField
    val phone = SectionPageTemplate("numbered-phone", "three numbered items", listOf("post", "post", "post"),
            areas = threeRows.areas, allowedAsFirstPage = true, allowedAsFirstPageForPriorityOrdered = true)

    /** Numbered sections on a large tablet list six items a page, in two columns. */
    @JvmField
    val tabletLarge = SectionPageTemplate("numbered-tablet-large", "six numbered items", List(6) { "post" },
            areas = List(6) { i -> Area((i % 2) * 0.5f, (i / 2) / 3f, 0.5f, 1f / 3) },
            allowedAsFirstPage = true, allowedAsFirstPageForPriorityOrdered = true)

    /** The templates scored for every regular page, the default first. */
    @JvmField
    val all: List<SectionPageTemplate> = listOf(defaultTemplate, image, twoUp, heroAndTwo, threeRows, fourUpGrid)

    private val templatesByName: Map<String, SectionPageTemplate> by lazy {
        (all + listOf(threeUpCover, phone, tabletLarge, CoverTemplates.singleItem, CoverTemplates.threeItems)).associateBy { it.name }
    }

    @JvmStatic
    fun byName(name: String?): SectionPageTemplate? = name?.let { templatesByName[it] }
}

/**
 * Templates of the cover page shown first when a section is opened from navigation.
 */
object CoverTemplates {
    @JvmField
    val singleItem = SectionPageTemplate("cover-single", "cover of one item", listOf("post"),
            areas = listOf(Area(0f, 0f, 1f, 1f, fullBleedPortrait = true, fullBleedLandscape = true)),
            allowedAsFirstPage = true, allowedAsFirstPageForPriorityOrdered = true)

    @JvmField
    val threeItems = SectionPageTemplate("cover-three", "cover of three items", listOf("post", "post", "post"),
            areas = listOf(Area(0f, 0f, 1f, 0.5f, fullBleedPortrait = true), Area(0f, 0.5f, 1f, 0.25f), Area(0f, 0.75f, 1f, 0.25f)),
            allowedAsFirstPage = true, allowedAsFirstPageForPriorityOrdered = true)
}
