package flipboard.gui.section

import android.os.Parcel
import android.os.Parcelable
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.model.VendorVerification
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.BrandSafety

/**
 * One flip page of a section: the items laid out by one page template, or a loading, empty, cover
 * or ad page. Regular pages are parcelled by section id, template name and item ids.
 */
class Group(
        val section: Section?,
        val template: SectionPageTemplate,
        items: List<FeedItem>,
        val type: Type
) : Parcelable {

    /**
     * As many of the given items as the template has areas, in order, up to a group item or a
     * full-bleed MRAID ad after the first: the paginator gives those pages of their own. An ad
     * that is not brand safe beside the other items of the page is left out, for a later page.
     */
    val items: List<FeedItem> = (items.take(1) + items.drop(1).takeWhile { !it.isGroup() && !it.isMraidAdxFullBleed() })
            .take(template.numberOfItems)
            .let { page ->
                val ad = page.firstOrNull { it.adHolder?.brandSafetyKeys != null }
                val others = page.filter { it.adHolder == null }
                if (ad == null || others.isEmpty() || BrandSafety.isSafeForGroup(ad, Group(section, template, others, type))) page else page - ad
            }

    enum class Type { REGULAR, FAVORITE_COVER, LOADING, NO_CONTENT, AD }

    /** The placed ad a full page ad group shows. */
    var ad: FLAdManager.PlacedAd? = null
    /** A pagebox shown on this page next to (or instead of) the items. */
    var sidebarGroup: SidebarGroup? = null
    /** Set for pages built from a franchise item; null for plain pages. */
    var info: GroupInfo? = null
    var vendorVerificationScripts: List<VendorVerification>? = null
    /** 1-based position in the section of the first item on this page. */
    var pageNumber: Int = 0
    var score: Int = 0
    var mraidAllowed: Boolean = false
    var showHeader: Boolean = true

    /** A page with no items, shown while loading or when a section has no content. */
    constructor(type: Type) : this(null, SectionGroupBuilder.defaultTemplate, emptyList(), type)

    constructor(section: Section?, template: SectionPageTemplate, item: FeedItem, type: Type) :
            this(section, template, listOf(item), type)

    constructor(section: Section?, template: SectionPageTemplate, item: FeedItem, ad: FLAdManager.PlacedAd) :
            this(section, template, listOf(item), Type.AD) {
        this.ad = ad
        item.adHolder = ad
    }

    /** An inline pagebox page: the pagebox alone, on a one-area page. */
    constructor(section: Section?, sidebarGroup: SidebarGroup) :
            this(section, SectionGroupBuilder.defaultTemplate, listOf(FeedItem("pagebox")), Type.REGULAR) {
        this.sidebarGroup = sidebarGroup
    }

    /**
     * Fills the template's areas with the first items in order and scores the fit. A page that
     * must be filled loses points for every area left empty.
     */
    constructor(section: Section, template: SectionPageTemplate, items: List<FeedItem>, sidebarGroup: SidebarGroup?,
                isPortrait: Boolean, width: Int, height: Int, fillPage: Boolean) :
            this(section, template, items, Type.REGULAR) {
        this.sidebarGroup = sidebarGroup
        val areas = template.getAreas(isPortrait)
        var total = 0
        for (i in this.items.indices) {
            total += scoreItem(width, height, areas[i], section, this.items[i], isPortrait, StringBuilder())
        }
        if (fillPage) {
            total -= (template.numberOfItems - this.items.size) * EMPTY_AREA_PENALTY
        }
        score = total
    }

    fun hasFlag(flag: String): Boolean = template.types.isNotEmpty() && template.types.all { it == flag }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(section?.tocSection?.remoteid)
        dest.writeString(template.name)
        dest.writeStringList(items.map { it.id })
        dest.writeInt(type.ordinal)
        dest.writeInt(pageNumber)
        dest.writeInt(score)
        val groupInfo = info
        dest.writeInt(if (groupInfo != null) 1 else 0)
        groupInfo?.writeToParcel(dest)
    }

    override fun describeContents(): Int = 0

    companion object {
        private const val EMPTY_AREA_PENALTY = 100

        /**
         * Scores how well [item] suits [area] on a screen of the given size: pictures want large
         * areas and enough pixels to fill them, text wants small ones. Reasons are appended to
         * [reason] for the template log.
         */
        @JvmStatic
        fun scoreItem(screenWidth: Int, screenHeight: Int, area: SectionPageTemplate.Area, section: Section?,
                      item: FeedItem, isPortrait: Boolean, reason: StringBuilder): Int {
            val areaFraction = area.getWidth(isPortrait) * area.getHeight(isPortrait)
            val areaWidth = area.getWidth(isPortrait) * screenWidth
            val areaHeight = area.getHeight(isPortrait) * screenHeight
            var score = 0
            val image = item.availableImage
            if (image != null) {
                if (image.hasValidDimensions()) {
                    // An image at least half the area's size on both sides fills it well.
                    if (image.original_width >= areaWidth / 2 && image.original_height >= areaHeight / 2) {
                        score += (areaFraction * 100).toInt()
                        reason.append("image fits; ")
                    } else {
                        score -= (areaFraction * 50).toInt()
                        reason.append("image too small; ")
                    }
                } else {
                    score += (areaFraction * 50).toInt()
                    reason.append("image of unknown size; ")
                }
                val fullBleed = if (isPortrait) area.fullBleedPortrait else area.fullBleedLandscape
                if (fullBleed && item.canShowFullBleedImage(area.getWidth(isPortrait), area.getHeight(isPortrait))) {
                    score += 20
                    reason.append("full bleed; ")
                }
            } else {
                // Text reads best in the smaller areas of a page.
                score += ((1f - areaFraction) * 50).toInt()
                if (areaFraction > 0.5f) {
                    score -= 50
                    reason.append("text in large area; ")
                }
            }
            if (item.title.isNullOrEmpty() && image == null) {
                score -= 30
                reason.append("no title or image; ")
            }
            if (section != null && section.isProfile() && item.isStatus()) {
                score += 10
            }
            return score
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Group> = object : Parcelable.Creator<Group> {
            override fun createFromParcel(source: Parcel): Group {
                val sectionId = source.readString()
                val templateName = source.readString()
                val itemIds = ArrayList<String>()
                source.readStringList(itemIds)
                val type = Type.values()[source.readInt()]
                val section = sectionId?.let { FlipboardManager.instance.user.getSection(it) }
                val template = PageTemplates.byName(templateName) ?: SectionGroupBuilder.defaultTemplate
                // Items no longer in the section are left out; the paginator drops such pages.
                val items = itemIds.mapNotNull { id -> section?.findItemById(id) }
                return Group(section, template, items, type).apply {
                    pageNumber = source.readInt()
                    score = source.readInt()
                    if (source.readInt() == 1) {
                        info = GroupInfo.readFromParcel(source, section)
                    }
                }
            }

            override fun newArray(size: Int): Array<Group?> = arrayOfNulls(size)
        }
    }
}
