package flipboard.gui.section

import android.content.res.Configuration
import flipboard.activities.ActivityConstants
import flipboard.resources.R
import flipboard.gui.ResourceDimenProvider
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.NetworkStats
import flipboard.service.Section
import flipboard.toolbox.DimensionUtils
import flipboard.util.ErrorReporter
import flipboard.util.Log

/**
 * Builds groups from feed items, taking into account brand safety.
 */
object SectionGroupBuilder {

    private val templateLog = Log.getLog(Log.defaultEnabled, "templates")

    val defaultTemplate: SectionPageTemplate = PageTemplates.defaultTemplate

    /**
     * Tablets pick between the large-tablet and phone templates by a boolean resource; every
     * non-tablet uses the default template.
     */
    val pageTemplate: SectionPageTemplate = if (!FlipboardManager.instance.isTablet) {
        defaultTemplate
    } else if (FlipboardManager.instance.resources.getBoolean(R.bool.is_tablet_large)) {
        PageTemplates.tabletLarge
    } else {
        PageTemplates.phone
    }

    /**
     * Resolved once on first use. The toolbar height is later subtracted from every layout height.
     */
    private val toolbarHeight: Int by lazy(ResourceDimenProvider(FlipboardManager.instance.resources,
            R.dimen.action_bar_height))

    /**
     * When we see a franchise item, we
     *
     * 1) Strip out brand-unsafe items
     * 2) Resolve activity feed items
     * 3) Check if groupRenderHints specify that the items should rendered in a certain way:
     *    these indicate that the default algorithm should be skipped. If there are at least as many
     *    items as a given template needs, we use that template and skip the scoring algorithm.
     * 4) Pass remaining items through the templating scoring algorithm.
     */
    fun createGroups(section: Section, franchiseItem: FeedItem, precedingGroups: List<Group>,
                     width: Int, height: Int): List<Group> {
        val groups = mutableListOf<Group>()

        val franchiseItems = ArrayList<FeedItem>(
                franchiseItem.items?.size ?: 0)

        // strip out brand-unsafe items and resolve activity feed items
        franchiseItem.items?.forEach { item ->
            if (FlipboardManager.instance.brandSafety.isBrandUnsafe(item)) {
                // skip if brand-unsafe
            } else if ("likes" == franchiseItem.groupType && item.isActivityItem() && section.hasLikes() && section.isOwnUser(item.userid)) {
                // try to get full resolved data if necessary
                val resolveFullItem = NetworkStats.resolveActivityItem(item)
                // Falls back to the unresolved item when resolution returns null, so no item is
                // lost.
                franchiseItems.add(resolveFullItem ?: item)
            } else {
                franchiseItems.add(item)
            }
            // Set for every item, including brand-unsafe ones that were skipped.
            item.parentGroup = franchiseItem
        }

        // loop through all of franchiseItems
        while (franchiseItems.isNotEmpty()) {
            var group: Group?
            // check if we have a preferred layout
            val preferCoverLayout = franchiseItem.getGroupRenderHints()?.preferredLayoutStyle == "threeUpCover" && franchiseItems.size >= PageTemplates.threeUpCover.numberOfItems
            val preferGridLayout = franchiseItem.getGroupRenderHints()?.preferredLayoutStyle == "fourUpGrid" && franchiseItems.size >= PageTemplates.fourUpGrid.numberOfItems
            if (preferCoverLayout) { // if the template is a minimum num of items, use it directly

                group = Group(section, PageTemplates.threeUpCover, franchiseItems, null, true, width, height, true)
                franchiseItems.clear()
            } else if (preferGridLayout) {
                group = Group(section, PageTemplates.fourUpGrid, franchiseItems, null, true, width, height, true)
                franchiseItems.clear()
            } else { // use default templator
                // Each pass must consume at least one item, or this loop never ends.
                val result = buildGroup(section, franchiseItems, precedingGroups, arrayListOf(), width, height, true)
                group = result.first
                franchiseItems.removeAll(result.second)
            }


            group?.let {
                // set group info
                val newGroupInfo = GroupInfo(franchiseItem)
                newGroupInfo.title = franchiseItem.title
                franchiseItem.detailSectionLink?.let { sectionLink ->
                    newGroupInfo.remoteId = sectionLink.remoteid
                    newGroupInfo.sectionTitle = sectionLink.title
                }

                // set the index and then add to groups list
                newGroupInfo.pageIndex = groups.size
                group.info = newGroupInfo
                group.vendorVerificationScripts = franchiseItem.adHolder?.ad?.vendor_verification_scripts
                groups.add(group)
            }
        }

        // after looping through franchise items, set the number of pages
        groups.forEach { it.info?.pageCount = groups.size }

        return groups
    }

    /**
     * Selects the best template to use for the given items and build the group. This algorithm makes
     * a scoring based evaluation of each template, to use a weight score and pick the best result.
     * The score is based on each template's target properties.
     *
     * @param items the items to find the best capable template for.
     * @param precedingGroups list of preceding groups to be taken into account when deciding how to
     * format the items.
     * @param pageboxes groups that can be displayed on the page next to the main items
     * @return The group for the best capable template and the items it uses.
     */
    fun buildGroup(section: Section,
                   items: List<FeedItem>, precedingGroups: List<Group>,
                   pageboxes: MutableList<SidebarGroup>, width: Int, height: Int,
                   portrait: Boolean): Pair<Group?, List<FeedItem>> {
        // No items left to lay out
        if (items.isEmpty()) {
            // Log a potential section loading issue caused by brand safety filtering
            if (items.isNotEmpty()) {
                ErrorReporter.report(IllegalStateException("Brand safety checks caused potential section loading issue"), "There are ${items.size} non-brand safe items. " +
                        "Section EOF: ${section.endOfFeed}. There are ${precedingGroups.size} pages.")
            }
            return Pair(null, emptyList())
        }

        // Templates are fitted to the height left below the toolbar.
        val actualHeight = height - toolbarHeight
        // This is the device orientation, kept apart from the portrait argument. Both are passed
        // on to Group.
        val isPortrait = FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val consumedItems = { group: Group -> group.items }

        // Use the forced section template if one is set and there are enough items for it
        val sectionTemplate = ActivityConstants.sectionTemplate
        // A forced section template wins only when it has no more slots than there are items.
        if (sectionTemplate != null && sectionTemplate.numberOfItems <= items.size) {
            val group = Group(section, sectionTemplate, items, null, isPortrait, width, actualHeight, portrait)
            return Pair(group, consumedItems(group))
        }

        // otherwise calculate a best fit section group
        val group = if (section.getSectionInfo().numbered) {
            Group(section, pageTemplate, items, null, isPortrait, width, actualHeight, portrait)
        } else {
            // handle album and section-cover pages
            val group =
                    if (items[0].isAlbum() || items[0].isSectionCover()) {
                        // An album or section-cover first item gets a single-item group of its
                        // own.
                        Group(section, defaultTemplate, items[0], Group.Type.REGULAR)
                    } else {
                        null
                    }
            //normal case - search for the best template for this group
            group ?: findBestGroup(section, items, precedingGroups, pageboxes, width,
                    actualHeight, isPortrait, SectionLayoutConfig.columns, portrait)
        }

        // loop through preceding groups to set page number
        var previousPageRightNum = 0
        // Scans backwards and stops at the nearest group that has a page number.
        for (i in precedingGroups.indices.reversed()) {
            if (previousPageRightNum != 0) {
                break
            }
            val previousGroup = precedingGroups[i]
            if (previousGroup.pageNumber > 0) {
                var numberItems = 0
                if (previousGroup.items.size > 0) {
                    numberItems = previousGroup.items.size - 1
                }
                // A numbered page spans one number per item. Page 3 holding 2 items ends at 4, so
                // the new group becomes page 5.
                previousPageRightNum = previousGroup.pageNumber + numberItems
            }
        }

        group?.pageNumber = previousPageRightNum + 1

        val finalGroup = group ?: Group(section, defaultTemplate, items.toList(),
                Group.Type.REGULAR)
        val remainingItems = consumedItems(finalGroup)

        if (templateLog.isEnabled) {
            val actualWidth = DimensionUtils.getWidth()
            val actualHeight = DimensionUtils.getHeight()
            val areas = finalGroup.template.getAreas(isPortrait)
            templateLog.debug("template %s - %s", finalGroup.template.name, finalGroup.template.description)
            for (i in 0 until finalGroup.items.size) {
                val reason = StringBuilder()
                val item = finalGroup.items[i]
                val itemScore = Group.scoreItem(actualWidth, actualHeight,
                        areas[i], section, item, isPortrait, reason)
                templateLog.debug("item score, " + item.hashCode() + ", " + itemScore + ", " +
                        item.type + ", " + item.id + ", " + item.title + ", " + reason)
            }
            templateLog.debug("group score, %d", finalGroup.score)
        }

        return Pair(finalGroup, remainingItems)
    }

    /**
     * Find the best layout group for the list of items and current state of the app. Takes into account
     * preceding groups (for example to avoid repetition in layout) and looks ahead the given number
     * of pages.
     */
    private fun findBestGroup(section: Section, items: List<FeedItem>,
                              precedingGroups: List<Group>, pageboxes: MutableList<SidebarGroup>,
                              width: Int, height: Int, isPortrait: Boolean, lookAheadPages: Int,
                              fillPage: Boolean): Group? {
        // These two services are treated as two-column sections, which limits which templates may
        // open a section.
        val isTwoColumnSection = section.service == "nytimes" || section.service == "ft"
        val excludeDefaultTemplate = isTwoColumnSection && FlipboardManager.instance.isTablet
        val filteredTemplates = FlipboardManager.instance.pageTemplates
                .filter { precedingGroups.isNotEmpty() || it.isAllowedAsFirstPage(isTwoColumnSection) }
                .filter { !excludeDefaultTemplate || it !== defaultTemplate }

        var bestScoredGroup: Group? = null
        // Zero-based index of the page being built.
        val currentPage = precedingGroups.size

        var assignedSidebarGroup: SidebarGroup? = null
        var forceInlineRendering = false
        for (pagebox in pageboxes) {
            if (assignedSidebarGroup != null) {
                break // found an inline sidebar, stop search
            }
            val pageboxHints = pagebox.pageboxHints

            // Don't assign to a group that is set to appear in a later page
            if (pageboxHints == null || pageboxHints.pageIndex > currentPage) {
                continue
            }

            if (pagebox.showInline) {
                // if inline, use for current page
                forceInlineRendering = SidebarGroup.RenderHints.EDU_MODULES.contains(pageboxHints.type)
                if (pagebox.hasItems() || forceInlineRendering) {
                    assignedSidebarGroup = pagebox
                }
            }
        }

        // if inline module, show only the module and no other items
        if (assignedSidebarGroup != null && forceInlineRendering) {
            bestScoredGroup = Group(section, assignedSidebarGroup)
        } else { // otherwise build template for feed items

            // Indexed by how many pages back a matching item type was seen, one page per weight.
            val scoreWeight = if (FlipboardManager.instance.isTablet) intArrayOf(500, 100, 120, 400, 10) else intArrayOf(50, 15, 5, 5)

            // check all page templates to see which one is the best
            for (template in filteredTemplates) {
                // A template is skipped unless every one of its slots can be filled.
                if (template.numberOfItems > items.size) {
                    templateLog.debug("Can't try " + template.name + ", not enough items")
                    continue
                }

                // If a template is maxed out based on maxFrequency, don't use it.
                if (template.maxFrequency > 0.0f) {
                    // A maxFrequency of 0.25 gives a window of 4 pages within which the template
                    // may not repeat.
                    val frequency = Math.ceil((1.0f / template.maxFrequency).toDouble()).toInt()
                    val currentPages = precedingGroups.size
                    // Never reaches back to index 0 of the preceding groups.
                    val lastXPages = Math.min(frequency, currentPages) // don't look back past the first page
                    val from = currentPages - lastXPages + 1
                    val overused = (currentPages - 1 downTo from).map {
                        val previousGroup = precedingGroups[it]
                        previousGroup.template
                    }.any {

                        it === template
                    }
                    if (overused) {
                        templateLog.debug("Can't try " + template.name + ", it was excluded because it was overused")
                        continue
                    }

                }

                val groupTemplate = Group(section, template, items, assignedSidebarGroup,
                        isPortrait, width, height, fillPage)
                templateLog.debug("Trying " + template.name + " with " + items.size +
                        " items left. Initial score is " + groupTemplate.score)


                /**
                 * Check previous pages to find any items that would be the same
                 * and therefore (probably) not welcome twice in a row.
                 */
                for (i in precedingGroups.indices.reversed()) {
                    val previousGroup = precedingGroups[i]
                    val afterItems: Int = precedingGroups.size - i
                    if (afterItems > scoreWeight.size) {
                        break // break to avoid index out of bounds as we don't use weights that many pages back
                    }
                    for (currentType in template.types) {
                        for (previousType in previousGroup.template.types) {
                            if (currentType == previousType) {
                                // Integer division. On a phone, a 2-type template matching the
                                // previous page loses 50 / 2 = 25 per matching pair.
                                val scoreFraction = scoreWeight[afterItems - 1] / template.types.size
                                groupTemplate.score = groupTemplate.score - scoreFraction
                            }
                        }
                    }
                }

                /**
                 * Look ahead a couple pages to check if we would get into trouble. For example,
                 * it might make sense to show a page with one large cover photo on the current page,
                 * but then the next page would have to have a template that considers that type
                 * of item a good thing to use on the first page. If that is not the case, review
                 * the score.
                 */
                if (lookAheadPages > 0) {
                    templateLog.debug("Score for " + template.name + " without looking ahead: " + groupTemplate.score)
                    // The items, groups and pageboxes are copied so that simulating the next page
                    // leaves the caller's lists unchanged.
                    val actualItems = ArrayList(items)
                    actualItems.removeAll(groupTemplate.items)
                    val groupList = ArrayList<Group>(precedingGroups.size + 1)
                    groupList.addAll(precedingGroups)
                    groupList.add(groupTemplate)

                    val actualPageboxes = ArrayList(pageboxes)
                    // A sidebar used by this candidate is not offered again to the next page.
                    groupTemplate.sidebarGroup?.let { actualPageboxes.remove(it) }

                    templateLog.debug("Looking ahead " + lookAheadPages + " pages")
                    val nextGroup = findBestGroup(section, actualItems, groupList, actualPageboxes,
                            width, height, isPortrait, lookAheadPages - 1, fillPage)

                    if (nextGroup != null) {
                        // A template that leaves a poor next page is penalised through the
                        // combined score.
                        groupTemplate.score += nextGroup.score
                        templateLog.debug("Score for " + template.name + " after looking ahead: " + groupTemplate.score)
                    } else {
                        templateLog.debug("Nothing to look ahead to for " + template.name)
                    }
                }

                // Keep the best scoring group so far; on a tie the earlier template wins
                if (bestScoredGroup == null || bestScoredGroup.score < groupTemplate.score) {
                    bestScoredGroup = groupTemplate
                }
            }
        }

        assignedSidebarGroup?.let {
            // Mutates the caller's list, so an assigned pagebox is never placed twice.
            pageboxes.remove(it)
        }

        return bestScoredGroup
    }

    /**
     * Return a group with a loading indicator.
     */
    fun loadingGroup(): Group {
        return Group(Group.Type.LOADING)
    }

    /**
     * Return a group that is empty. Useful if there is no content for a section.
     */
    fun noContentGroup(): Group {
        return Group(Group.Type.NO_CONTENT)
    }

    fun adGroup(section: Section, ad: FLAdManager.PlacedAd): Group {
        // A synthetic image item carries the placed ad into a default-template group.
        val item = FeedItem()
        item.type = "image"
        item.service = section.service
        return Group(section, defaultTemplate, item, ad)
    }

    fun followDiscoveryGroup(section: Section): Group {
        // A synthetic item whose type alone selects the follow discovery page.
        val followDiscoveryItem = FeedItem()
        followDiscoveryItem.type = "follow_discovery"
        return Group(section, defaultTemplate, followDiscoveryItem, Group.Type.REGULAR)
    }
}
