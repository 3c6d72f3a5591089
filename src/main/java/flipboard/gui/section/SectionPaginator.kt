/*
 * Turns a section's stream of feed items into an ordered list of flippable pages (groups), and
 * tells the screen whenever that list changes. restoreState either rebuilds pages from a saved
 * Bundle or starts from a loading page, then subscribes to the section's item events, replaying
 * cached items first when nothing is saved. Incoming items go into ungroupedItems, and fillPages
 * moves them onto pages. Native and full page ads from the ad manager are mixed in along the way.
 * Every change goes through the synchronized groups setter, which keeps groupedItems, pageIndex
 * and the ad state consistent with the page list.
 */
package flipboard.gui.section

import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import com.crashlytics.android.Crashlytics
import flipboard.activities.FlipboardActivity
import flipboard.app.flipping.FlipUtil
import flipboard.core.R
import flipboard.gui.section.item.MraidAdItemView
import flipboard.io.saveSection
import flipboard.json.JsonSerializer
import flipboard.model.CompanionAds
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.fetchMoreItems
import flipboard.service.isValidItem
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.postOnMainThread
import flipboard.toolbox.rx.FlattenIterable
import flipboard.toolbox.rx.NoOpObserver
import flipboard.util.BrandSafety
import flipboard.util.ErrorReporter
import flipboard.util.Log
import flipboard.util.bindTo
import flipboard.util.filterForNextPage
import java.util.ArrayList
import kotlin.reflect.KProperty
import rx.Completable
import rx.Observable
import rx.Subscription
import rx.functions.Action0
import rx.functions.Action1

/**
 * notifyChanged receives the page list on the main thread after every change. restoreState does
 * nothing when getActivity returns null. With fromNavigation set, a favorite cover page is put in
 * front of the pages. originalNavFrom is only passed on when a preselected item is opened.
 */
@Suppress("unused", "ConstantConditionIf")
class SectionPaginator(
        val section: Section,
        val notifyChanged: (List<Group>) -> Unit,
        private val skipCovers: Boolean,
        val getActivity: () -> FlipboardActivity?,
        val fromNavigation: Boolean,
        val originalNavFrom: String
) {
    /**
     * Index of the page currently shown. The groups setter and onFlippedTo keep it within
     * 0..groups.size-1. Look-ahead, fetching and ad placement all count from it.
     */
    var pageIndex = 0
    /**
     * Holds the event subscription made by restoreState, which is bound to the activity's
     * lifecycle.
     */
    var subscription: Subscription? = null
    var refreshed = false
    /**
     * Page size in pixels. fillPages builds no pages while either dimension is 0, and the ad size
     * provider reports these values at the time it is asked.
     */
    var containerWidth: Int = 0
    var containerHeight: Int = 0
    /**
     * Keeps placeFollowPage to a single follow page for the life of this paginator.
     */
    private var followPageShown: Boolean = false
    /**
     * Makes sure a preselected first item is opened once, even if several FetchEnded events
     * arrive.
     */
    private var preselectedHandled: Boolean = false

    /**
     * Native ad waiting to be inserted among the ungrouped items.
     */
    private var pendingAd: FLAdManager.PlacedAd? = null
    /**
     * One shared instance, found and removed by equality, so the list holds at most one loading
     * page.
     */
    private val loadingGroup = SectionGroupBuilder.loadingGroup()
    /**
     * Page shown at the end of the feed when the section has no items other than covers.
     */
    private val trailingGroup = SectionGroupBuilder.noContentGroup()
    /**
     * Reads "network" until the first cached item is replayed by restoreState, and "cache" after
     * that.
     */
    var loadSource: String = "network"
        private set

    /**
     * Setting this to true triggers maybeShowAd. Lazily paginated sections also stop filling pages
     * beyond their first regular page until it is true.
     */
    var entered by FlagDelegate(false)
    /**
     * Set back to true on every reset of the pages. maybeShowAd sets it to false once the ad
     * manager has been reinitialised.
     */
    private var adsNeedInit by FlagDelegate(true)

    /**
     * Items received but not yet on a page, kept in feed order. Only paginateItems assigns this
     * field.
     */
    var ungroupedItems: List<FeedItem> = emptyList()
        private set
    /**
     * Every item currently on a page. The groups setter rebuilds it, and paginateItems uses it to
     * reject items that are already shown.
     */
    private var groupedItems: Set<FeedItem> = emptySet()
    var groups: List<Group> = emptyList()
        @Synchronized
        set(value) {
            // This is computed before the field is assigned, so any paginateItems call made after
            // this assignment sees the new pages.
            this.groupedItems = value.flatMap { it.items }.toSet()
            field = value
            // Clamps the index into range. For example, with 3 pages and pageIndex 5 the index
            // becomes 2. An empty list gives -1, which is then raised to 0.
            pageIndex = pageIndex.coerceAtMost(value.size - 1).coerceAtLeast(0)
            // Reads this.groups when the runnable runs, so a later assignment that lands before it
            // runs is the one delivered.
            FlipboardManager.instance.runOnMainThread { notifyChanged(this.groups) }
            maybeShowAd()
        }

    /**
     * The size provider reads the container fields on each call rather than at creation time.
     * Every ad delivered by the manager is routed to adCallback.
     */
    var adManager: FLAdManager = FLAdManager.create(section.meta.remoteid, object : FLAdManager.AdSizeProvider {
        override fun getAdSize(): Point {
            return Point(containerWidth, containerHeight)
        }
    }) { adHolder ->
        adCallback(adHolder)
    }

    @Synchronized
    fun paginateItems(items: List<FeedItem>) {
        // The input is deduplicated by equality while keeping order, and any duplicates are only
        // reported. For example, [a, b, a] gives [a, b] and a count of 1.
        val distinctItems = items.distinct()
        val dupes = items.size - distinctItems.size
        if (dupes > 0) {
            ErrorReporter.log(IllegalStateException("Duplicate ungrouped items in paginator"),
                    "There were $dupes duplicate items. Section is ${section.meta.remoteid}")
        }
        // Ads (items with a flint ad) are always kept. Other items are kept only if no page holds
        // them yet. For example, with b already on a page, [a, b] leaves [a].
        val (nonGroupedItems, alreadyGroupedItems) = distinctItems.partition { it.getFlintAd() != null || !groupedItems.contains(it) }
        if (alreadyGroupedItems.isNotEmpty()) {
            alreadyGroupedItems.forEach {
                Crashlytics.log("Duplicate item: " + JsonSerializer.toJson(it))
                it.getFlintAd()?.let { flintAd -> Crashlytics.log("Ad for dupe: $flintAd") }
            }
            ErrorReporter.log(IllegalStateException("Ungrouped items in paginator that were already grouped"),
                    "There were ${alreadyGroupedItems.size} duplicate items. Section is ${section.meta.remoteid}")
        }
        this.ungroupedItems = nonGroupedItems
    }

    fun restoreState(bundle: Bundle?) {
        // Without an activity nothing is restored and no subscription is made.
        val activity = getActivity() ?: return
        val restoredGroups = bundle?.let {
            // Saved pages are kept only when their item count matches their template, so a partly
            // filled page is dropped and its items are not restored.
            section.ensureItemsLoaded()
            it.getParcelableArrayList<Group>("grouped_items").filter { group -> group.items.size == group.template.numberOfItems }
        }
        if (restoredGroups != null) {
            groups = restoredGroups
            // The pages were laid out for this size: the first layout relays them out only if it differs.
            containerWidth = bundle?.getInt("container_width") ?: 0
            containerHeight = bundle?.getInt("container_height") ?: 0
            // Saved ids are turned back into items through the section. Ids that no longer resolve
            // are skipped.
            bundle?.getStringArrayList("ungrouped_item_ids")?.let { ids ->
                paginateItems(ids.mapNotNull { section.findItemById(it) })
            }
        } else {
            groups = listOf(loadingGroup)
        }
        // Assigned after groups, so the ad manager reinitialises once the restored or loading
        // pages are in place.
        adsNeedInit = true
        var observable = section.itemEventBus.events()
        // Cached items are replayed only when nothing was saved and no fetch is running. The
        // replay is framed as a normal fetch: FetchStarted, then one NewItem per cached item, then
        // FetchEnded.
        if (bundle == null && !section.inProgress.get()) {
            logDebug { "Trying to use cached items" }
            val existingItems = Observable.just<Section.SectionItemEvent>(Section.SectionItemEvent.FetchStarted(false))
                    .concatWith(section.loadCachedItems()
                            .map { section.parseCachedItems(it) }
                            .flatMapIterable(FlattenIterable())
                            .map { Section.SectionItemEvent.NewItem(it) })
                    .concatWith(Observable.just(Section.SectionItemEvent.FetchEnded(false)))
            var first = true
            // delaySubscription holds off the live event stream until the cached replay has
            // finished. ignoreElements keeps only that completion signal.
            observable = observable.delaySubscription(handleSectionEvents(existingItems)
                    .filter { it is Section.SectionItemEvent.NewItem }
                    .doOnNext {
                        if (first) {
                            first = false
                            loadSource = "cache"
                        }
                    }
                    .ignoreElements())
        } else {
            logDebug { "Not using cached items" }
        }

        // Both the cached replay and the live events are consumed for their side effects, so
        // subscribe needs no observer.
        subscription = bindTo(handleSectionEvents(observable), activity).subscribe()
    }

    private fun handleSectionEvents(observable: Observable<Section.SectionItemEvent>): Observable<Section.SectionItemEvent> {
        // Kept per call, so the cached replay and the live stream each track their own
        // FetchStarted.
        var fetchStarted = false
        return observable.doOnNext { event ->
            logDebug { "Got event of type ${event.javaClass.simpleName} for ${section.getTitle()}" }
            if (event is Section.SectionItemEvent.FetchingMore) {
                addLoadingGroup()
            } else if (event is Section.SectionItemEvent.FetchStarted) {
                fetchStarted = true
                if (!event.isLoadMore) {
                    // A fresh fetch clears the waiting items and shows only the loading page. A
                    // load-more fetch keeps the existing pages and appends a loading page.
                    paginateItems(emptyList())
                    groups = listOf(loadingGroup)
                    adsNeedInit = true
                } else {
                    addLoadingGroup()
                }
            } else if (event is Section.SectionItemEvent.NewItem) {
                // NewItem events that arrive before FetchStarted are ignored here. The FetchEnded
                // branch picks those items up by paginating section.items.
                if (fetchStarted) {
                    if (!FlipboardManager.instance.getUser().isItemMuted(event.item)) {
                        addItem(event.item)
                    }
                }
            } else if (event is Section.SectionItemEvent.ItemChanged) {
                // Nothing to do for this event.
            } else if (event is Section.SectionItemEvent.FetchEnded) {
                if (!fetchStarted) {
                    if (!event.isLoadMore) {
                        groups = listOf(loadingGroup)
                        adsNeedInit = true
                    }
                    // Items that are already on a page are dropped again by paginateItems, so only
                    // the rest are queued.
                    paginateItems(section.items)
                    logDebug {
                        "Paginating at the end, because we missed the fetch_started"
                    }
                    fillPagesAhead()
                }

                if (fromNavigation && !startsWithFavoriteCover()) {
                    // If items are waiting, the cover is built without waiting for more. Otherwise
                    // createFavoriteCover may return null, and no cover is added until a later
                    // event.
                    createFavoriteCover(ungroupedItems.isNotEmpty())?.let {
                        val newGroups = groups.toMutableList()
                        newGroups.add(0, it)
                        groups = newGroups
                    }
                }
                if (section.endOfFeed) {
                    // At the end of the feed, pages are built with a look-ahead of 1, and the
                    // loading page is removed because nothing more will arrive.
                    fillPages(1)

                    if (groups.contains(loadingGroup)) {
                        groups = groups - loadingGroup
                    }
                } else {
                    fetchMoreIfNeeded(pageIndex)
                }

                val activity = getActivity()
                val item = section.items.firstOrNull()
                val validItem = item?.toValidItem()
                // Only the section's first item is checked. Opening it is posted to the main
                // thread with no transition animation.
                if (activity != null && validItem != null && item?.preselected == true && !preselectedHandled) {
                    preselectedHandled = true
                    postOnMainThread(Runnable {
                        openItem(validItem,
                                section,
                                adManager.getPagesShown(),
                                activity, true, null, originalNavFrom)
                        activity.overridePendingTransition(0, 0)
                        // If the preselected item is the entire, finished feed, the list screen is
                        // closed so that only the item stays.
                        if (section.items.size == 1 && section.endOfFeed) {
                            activity.finish()
                        }
                    })
                }
            }
        }
    }

    fun hasRegularGroup() = groups.any { it.type == Group.Type.REGULAR }

    fun startsWithFavoriteCover() = groups.firstOrNull()?.type == Group.Type.FAVORITE_COVER

    private fun computeUngroupedItems(): List<FeedItem> {
        // fillPages takes the first element of this result as the next item to place, and treats
        // an empty result as nothing left to place.
        return ungroupedItems.asSequence().filterForNextPage(groups)
    }

    @Synchronized
    private fun addItem(item: FeedItem) {
        // Invalid items, and section covers when skipCovers is set, are dropped without any other
        // effect.
        if (isValidItem(item) && !(skipCovers && item.isSectionCover())) {
            paginateItems(ungroupedItems + listOf(item))
            // Each new item may bring a waiting native ad up to its minimum item count, so the ad
            // is retried before the pages are filled.
            insertPendingAd()
            fillPagesAhead()
            placeFullPageAd()
        }
    }

    private fun fillPagesAhead() {
        // The count is used only by the lazy stop rule in fillPages: tablets keep 5 waiting items
        // before stopping, phones 3.
        fillPages(if (FlipboardManager.instance.isTablet()) 5 else 3)
    }

    @Synchronized
    private fun fillPages(number: Int) {
        // Numbered sections wait until there are enough items for a full page.
        if (!section.endOfFeed && section.getSectionInfo().numbered) {
            // Unless the feed has ended, nothing is built until one page template's worth of items
            // is waiting.
            if (ungroupedItems.size < SectionGroupBuilder.pageTemplate.numberOfItems) {
                return
            }
        }
        // Stops when nothing is placeable. Lazily paginated sections also stop once they have a
        // regular page and either fewer than number items are waiting or the section has not been
        // entered yet, or when more than 3 pages lie past pageIndex. For example, with pageIndex 2
        // and 6 pages, 6 - 2 = 4 > 3, so filling stops.
        fun stop() = (computeUngroupedItems().isEmpty() || (section.isPaginatedLazily() && hasRegularGroup()
                        && (ungroupedItems.size < number || !entered)))
                || (section.isPaginatedLazily() && groups.size - pageIndex > 3)

        // While a needed favorite cover is missing, a call only tries to build that cover and
        // builds no other page. This also requires a known container size.
        if (fromNavigation && !startsWithFavoriteCover()) {
            if (containerWidth > 0 && containerHeight > 0) {
                createFavoriteCover(false)?.let {
                    val newGroups = groups.toMutableList()
                    newGroups.add(0, it)
                    groups = newGroups
                }
            }
        } else {
            // Each pass turns the first placeable item into one or more pages, so the item lists
            // shrink until stop() holds.
            while (!stop() && containerWidth > 0 && containerHeight > 0) {
                val nextItem = computeUngroupedItems().first()

                val flintAd = nextItem.getFlintAd()
                val companionAd = flintAd?.companion_ads?.firstOrNull()
                var adGroup: Group? = null
                // A companion ad shown outside the carousel gets its own page. Its index decides
                // whether that page goes before the item's page (here) or after it (at the end of
                // the pass).
                if (flintAd != null && companionAd?.companion_ad != null && companionAd.isOutsideCarousel) {
                    adGroup = SectionGroupBuilder.adGroup(section, FLAdManager.PlacedAd(companionAd.companion_ad, flintAd.getBestAssetToDisplay(containerWidth, containerHeight, false)))
                    if (companionAd.index == CompanionAds.INDEX_BEFORE_PROMOTED_ITEM) {
                        groups = groups + adGroup
                        adGroup = null
                    }
                }

                if (!nextItem.isGroup() && !nextItem.isMraidAdxFullBleed()) {
                    // Any group besides the loading and trailing groups means we're no longer at the top.
                    fun isTop(it: List<Group>) = it.filter { group -> group != loadingGroup && group != trailingGroup }.isEmpty()

                    val showSectionCover = section.isProfile() && isTop(groups)

                    val showTopicCover = section.isTopic() && isTop(groups)

                    // The first page of a profile or topic section leaves room for its header. For
                    // example, a 1000 px container minus the estimated header height is the height
                    // passed to buildGroup.
                    val profileHeaderHeight = when {
                        showSectionCover -> containerHeight - FlipboardManager.instance.getResources().getDimensionPixelSize(R.dimen.profile_header_estimated_height)
                        showTopicCover -> containerHeight - FlipboardManager.instance.getResources().getDimensionPixelSize(R.dimen.topic_header_estimated_height)
                        else -> containerHeight
                    }
                    // buildGroup reports which items it used. Those items are removed from the
                    // waiting list even when it returns no page.
                    val (group, usedItems) = SectionGroupBuilder.buildGroup(section, computeUngroupedItems(), groups, ArrayList(), containerWidth,
                            profileHeaderHeight, false)
                    group?.let {
                        groups = (groups + it) - loadingGroup
                    }
                    paginateItems(ungroupedItems - usedItems)
                } else {
                    // Group items other than storyboards are expanded by createGroups. Storyboards
                    // and full bleed MRAID ads take one page of their own on the default template.
                    // Either way, the first waiting item is then dropped.
                    val newGroups = if (!nextItem.isStoryBoard() && !nextItem.isMraidAdxFullBleed()) {
                        (groups + SectionGroupBuilder.createGroups(section, nextItem, groups, containerWidth, containerHeight)) - loadingGroup
                    } else {
                        val fullBleedGroup = Group(section, SectionGroupBuilder.defaultTemplate, nextItem, Group.Type.REGULAR)
                        (groups + fullBleedGroup) - loadingGroup
                    }

                    groups = newGroups
                    paginateItems(ungroupedItems.drop(1))
                }
                adGroup?.let {
                    groups = groups + it
                }
            }
        }
        if (section.endOfFeed) {
            // Runs on every call once the feed has ended, including the call that only tried to
            // build the cover.
            val filteredSectionItems = section.items.filter { !it.isSectionCover() }
            if (filteredSectionItems.isEmpty() && groups.lastOrNull() != trailingGroup) {
                // Outside navigation, a section that has only cover items counts as needing the
                // trailing page only once a regular page exists. In every other case the trailing
                // page is always shown.
                val requireAD = if (!fromNavigation) {
                   (section.items.any { it.isSectionCover() })
                } else {
                  false
                }
                val showTrailingGroup = if (requireAD) {
                    (groups.any { group -> group.type == Group.Type.REGULAR })
                } else {
                  false
                }
                if (requireAD && showTrailingGroup || !requireAD) {
                    // Removing the page before adding it keeps exactly one trailing page, at the
                    // end.
                    groups = (groups - trailingGroup) + trailingGroup
                }

            }
        }
    }

    @Synchronized
    private fun createFavoriteCover(hasItems: Boolean): Group? {
        var franchiseItem: FeedItem? = null
        // The sequence is lazy, so franchiseItem ends up as the last non-storyboard group reached
        // before three cover items are found.
        var coverItems = ungroupedItems.asSequence()
                .flatMap { item ->
                    if (item.isGroup() && !item.isStoryBoard()) {
                        franchiseItem = item
                        item.items?.asSequence() ?: emptySequence()
                    } else {
                        sequenceOf(item)
                    }
                }
                .filter { isValidCoverItem(it) }
                .take(3)
                .toList()
        // Covers use three items or one, so a count of 1 or 2 is cut down to one item.
        if (coverItems.size < 3) {
            coverItems = coverItems.take(1)
        }
        val noItemsYet = ungroupedItems.isEmpty() || section.inProgress.get()
        val waitForItems = !section.endOfFeed && noItemsYet && !hasItems
        // When fewer than three items are found, the feed is open, the caller reports no items,
        // and either nothing is waiting or a fetch is running, null defers the cover to a later
        // call.
        return if (coverItems.size < 3 && waitForItems) {
            null
        } else if (coverItems.isNotEmpty()) {
            val franchise = franchiseItem
            if (franchise != null) {
                // A JSON round trip gives a separate FeedItem whose item list can be trimmed. It
                // then takes the franchise's place in the waiting list, in the same position.
                val franchiseCopy = JsonSerializer.fromJson(JsonSerializer.toJson(franchise), FeedItem::class.java)!!
                franchiseCopy.items = franchiseCopy.items?.filter { !coverItems.contains(it) }
                val newItems = ungroupedItems.toMutableList()
                val index = newItems.indexOf(franchise)
                newItems.remove(franchise)
                newItems.add(index, franchiseCopy)
                paginateItems(newItems)
            } else {
                paginateItems(ungroupedItems - coverItems)
            }
            val template = if (coverItems.size == 3) CoverTemplates.threeItems else CoverTemplates.singleItem
            Group(section, template, coverItems, Group.Type.FAVORITE_COVER)
        } else {
            // With nothing usable at all, the cover shows a placeholder post carrying the section
            // title.
            val placeholder = FeedItem("post")
            placeholder.title = section.getTitle()
            Group(section, CoverTemplates.singleItem, listOf(placeholder), Group.Type.FAVORITE_COVER)
        }
    }

    fun addLoadingGroup(): Boolean {
        // Returns true only if a loading page was added. It is always appended at the end.
        return if (!groups.contains(loadingGroup)) {
            groups = groups + loadingGroup
            true
        } else {
            false
        }
    }

    private fun maybeShowAd() {
        // Reinitialises ads at most once per reset, and only after the section is entered and has
        // at least one regular page.
        if (entered && adsNeedInit && hasRegularGroup()) {
            adManager.reinit(0, 0, null)
            adsNeedInit = false
        }
    }

    private fun fetchMoreIfNeeded(pageIndex: Int) {
        // Fetches when fewer than 10 items are waiting and fewer than 5 pages lie from pageIndex
        // to the end. For example, 8 pages at pageIndex 4 gives 4 < 5.
        if (ungroupedItems.size < 10 && groups.size - pageIndex < 5 && section.canFetchMore() && !section.endOfFeed) {
            logDebug { "Fetching more" }
            fetchMoreItems(section)
            // A loading page is shown only if fetchMoreItems actually left a fetch in progress.
            if (section.inProgress.get()) {
                addLoadingGroup()
            }
        }
    }

    @Synchronized
    private fun adCallback(adHolder: FLAdManager.PlacedAd) {
        logDebug { "Got ad: ${adHolder.ad}" }
        // The method lock only covers posting. The work itself runs on the main thread under a new
        // lock on this paginator.
        FlipboardManager.instance.runOnMainThread {
            synchronized(this) {
                if (!adHolder.ad.isNative) {
                    logDebug { "It's full page!" }
                    FLAdManager.LOG.info("full page ad received with offset %s", adHolder.ad.min_pages_before_shown)
                    placeFullPageAd()
                } else {
                    logDebug { "It's native!" }
                    if (!FlipboardManager.instance.getUser().isItemMuted(adHolder.ad.item)) {
                        // A native ad that is still waiting is reported, then replaced by the new
                        // one.
                        if (pendingAd != null) {
                            ErrorReporter.log(IllegalStateException("Trying to place a new ad when we still had an ad to place"),
                                    "Existing ad is:\n ${JsonSerializer.toJson(pendingAd)}\n\nNew ad is:\n${JsonSerializer.toJson(adHolder.ad)}\n\nSame: ${pendingAd === adHolder}")
                        }
                        if (adHolder.ad.item != null && adHolder.ad.item.isMraidAd()) {
                            val inflater = LayoutInflater.from(getActivity())
                            val mraidView = MraidAdItemView(inflater.context)
                            // MRAID ads join the waiting slot only once their view has loaded, and
                            // the loaded view travels with the ad holder.
                            mraidView.onMraidViewLoaded = {
                                pendingAd = adHolder
                                insertPendingAd()
                            }
                            mraidView.bind(null, adHolder.ad.item)
                            adHolder.view = mraidView
                        } else {
                            pendingAd = adHolder
                            insertPendingAd()
                        }
                    }
                }
            }
        }
    }

    @Synchronized
    private fun insertPendingAd() {
        val adHolder = pendingAd
        if (adHolder != null) {
            val ad = adHolder.ad
            if (ad != null) {
                var index = pageIndex + 1
                var itemsSinceLastAd = adManager.getItemsShownSinceLastAd()
                // Adds the item counts of the pages after the current one until the ad's minimum
                // is reached. For example, with a minimum of 6, 2 items since the last ad and
                // following pages of 3 and 2 items, the count goes 2, 5, 7.
                while (itemsSinceLastAd < ad.min_items_before_shown && index < groups.size) {
                    itemsSinceLastAd += groups[index].items.size
                    index++
                }
                logDebug {
                    " it wants to go ${ad.min_items_before_shown} items away from the last ad. We're on page $pageIndex, and we've paginated $itemsSinceLastAd items since last ad"
                }
                // The ad is placed once the waiting items can cover the remaining distance.
                // Otherwise it stays waiting for a later call.
                if (ungroupedItems.size + itemsSinceLastAd >= ad.min_items_before_shown) {
                    val adItems = if (ad.item.isNativeAd()) {
                        // For brand registration, a native ad counts the item it refers to, and a
                        // group ad counts its children.
                        listOf(ad.item.refersTo)
                    } else if (ad.item.isGroup()) {
                        ad.item.items ?: emptyList()
                    } else {
                        listOf(ad.item)
                    }
                    section.registerAdItems(adItems)
                    pendingAd = null
                    // Offset into the waiting items where the minimum is reached. For example, a
                    // minimum of 6 with 2 items already counted gives index 4. A count above the
                    // minimum gives 0.
                    val insertIndex = (ad.min_items_before_shown - itemsSinceLastAd).coerceAtLeast(0)
                    logDebug { "Inserting ${ad.item.title} (${ad.item.id}) into ungrouped items at $insertIndex." }
                    val lastGroupItems = groups.lastOrNull()?.items ?: emptyList()
                    BrandSafety.checkItemsForAdHolder(lastGroupItems + ungroupedItems, adHolder)
                    val newItems = ungroupedItems.toMutableList()
                    newItems.add(insertIndex, ad.item)
                    paginateItems(newItems)
                } else {
                    logDebug { "Couldn't insert because there weren't enough non-ads yet :(" }
                }
            }
        }
    }

    @Synchronized
    private fun placeFullPageAd() {
        // Only the current page's info is passed to the ad manager, so pageIndex must point at an
        // existing page.
        if (adManager.shouldShowAd()) {
            if (pageIndex >= 0 && pageIndex < groups.size) {
                logDebug { "Placing full page ad" }
                val nextAd = adManager.nextAdToPlace(pageIndex, groups[pageIndex].info, null)
                val asset = nextAd?.asset
                // The target page may equal groups.size, which appends the ad page at the end.
                if (nextAd != null && asset != null && nextAd.ad.page <= groups.size) {
                    if (nextAd.brandSafetyKeys != null) {
                        val previousItems = groups.getOrNull(nextAd.ad.page - 1)?.items
                        val nextItems = groups.getOrNull(nextAd.ad.page)?.items
                        // An ad next to unsafe content is moved further back.
                        val groupCompletables = listOfNotNull(
                                nextItems?.let {
                                    // A failed check of the page after the ad moves the ad back 2
                                    // pages, and a failed check of the page before it moves it
                                    // back 1. Both checks run together.
                                    BrandSafety.checkAllBrandSafe(it, nextAd.ad, nextAd.brandSafetyKeys).doOnError(Action1<Any?> { nextAd.ad.page += 2 })
                                },
                                previousItems?.let {
                                    BrandSafety.checkAllBrandSafe(it, nextAd.ad, nextAd.brandSafetyKeys).doOnError(Action1<Any?> { nextAd.ad.page += 1 })
                                })
                        // The ad is recorded and added only if both checks complete. An error only
                        // logs the unsafe position, and a starting flip cancels the placement.
                        observeOnMain(Completable.merge(groupCompletables).toObservable<Unit>())
                                .doOnCompleted(Action0 {
                                    adManager.recordPlacedAd(nextAd)
                                    addAdGroup(nextAd)
                                })
                                .doOnError(Action1<Any?> {
                                    nextAd.ad.metricValues?.ad_unsafe_position?.let { position ->
                                        FLAdManager.logAdEvent(position, nextAd.ad, false, false)
                                    }
                                })
                                .takeUntil(FlipUtil.flipEvents().filter { it.message == FlipUtil.Message.FLIP_STARTED })
                                .doOnUnsubscribe(Action0 {
                                    adManager.setAdsPaused(false)
                                })
                                .subscribe(NoOpObserver())
                        // Placement here finishes asynchronously, so the method returns without
                        // adding the page itself.
                        return
                    }
                    addAdGroup(nextAd)
                    return
                }
                logDebug { "Ad was invalid :(" }
            } else {
                logDebug { "Index $pageIndex is outside 0..${groups.size - 1}" }
            }
        }
    }

    private fun addAdGroup(nextAd: FLAdManager.PlacedAd) {
        logDebug { "Adding the group on ${nextAd.ad.page}, current page is $pageIndex" }
        val adGroup = SectionGroupBuilder.adGroup(section, nextAd)
        val newGroups = groups.toMutableList()
        // ad.page is a page index. For example, page 4 with 4 pages appends the ad page.
        newGroups.add(nextAd.ad.page, adGroup)
        groups = newGroups
    }

    @Synchronized
    fun placeFollowPage(index: Int) {
        // Only when the user reaches the seventh page (index 6), only once, and only when at least
        // 4 related sections are not followed. The follow page goes in right after it.
        if (!followPageShown && index + 1 == 7) {
            if (section.relatedSections.asSequence().filter { FlipboardManager.instance.getUser().getSection(it.remoteid)?.isFollowing() != true }.count() >= 4) {
                logDebug { "Placing follow page" }
                groups = groups.toMutableList().apply { add(7, SectionGroupBuilder.followDiscoveryGroup(section)) }
                followPageShown = true
            }
        }
    }

    fun saveState(): Bundle {
        // The section is written out on a background thread, separately from the Bundle returned
        // here.
        FlipboardManager.instance.postOnBackground {
            section.changed = false
            saveSection(section, false)
        }

        return Bundle().apply {
            // Only regular pages are kept, so covers, ads, loading and trailing pages are rebuilt
            // after a restore. Waiting items are stored as ids and looked up again in
            // restoreState.
            putParcelableArrayList("grouped_items", groups.filter { it.type == Group.Type.REGULAR }.toCollection(ArrayList()))
            putStringArrayList("ungrouped_item_ids", ungroupedItems.map { it.id }.toCollection(ArrayList()))
            putInt("container_width", containerWidth)
            putInt("container_height", containerHeight)
        }
    }

    private inline fun logDebug(message: () -> String) {
        // The message lambda is inlined and runs only when this log is enabled.
        if (paginatorLog.isEnabled) {
            val tag = if (paginatorLog === Log.main) Log.tag else Log.tag + ": " + paginatorLog.name
            android.util.Log.d(tag, message())
        }
    }

    /**
     * An inner class so that the setter can call maybeShowAd. Setting the flag to false only
     * stores the value.
     */
    inner class FlagDelegate(private var value: Boolean) {
        operator fun getValue(thisRef: Any, property: KProperty<*>): Boolean {
            return value
        }

        operator fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) {
            this.value = value
            if (value) {
                maybeShowAd()
            }
        }

    }

    /**
     * Fills one page at the end of the feed, otherwise a few pages ahead.
     */
    private inner class FillPagesAction : Action0 {
        override fun call() {
            if (section.endOfFeed) {
                fillPages(1)
            } else {
                fillPagesAhead()
            }
        }
    }

    /** Set once the end of the feed has been reported for this paginator. */
    var endOfFeedLogged = false

    /**
     * True when at least one page follows the current one.
     */
    fun hasNextPage() = pageIndex < groups.size - 1

    /** Whether saveState has pages or items to keep. */
    fun hasState() = hasRegularGroup() || ungroupedItems.isNotEmpty()

    fun loadMoreIfNeeded() {
        fetchMoreIfNeeded(pageIndex)
    }

    /**
     * Lazily paginated sections build pages only a few ahead of the current one, so every flip
     * builds on from the page flipped to.
     */
    fun onFlippedTo(index: Int) {
        // For example, an index of 10 with 4 pages becomes 3, and an empty list gives 0.
        pageIndex = index.coerceIn(0, (groups.size - 1).coerceAtLeast(0))
        fillPagesAhead()
    }

    /** A full page ad that came in while the user was on another page is placed after the flip. */
    fun onFlipped() {
        placeFullPageAd()
    }

    /**
     * Once the flip settles, a native ad still waiting for enough items before it is tried again,
     * and pages are filled up to the look-ahead.
     */
    fun onPageIdle() {
        // The ad is inserted first, so the page filling that follows can place it along with the
        // other items.
        insertPendingAd()
        FillPagesAction().call()
    }

    /**
     * Lays out the paginated items again for a new container size. Pages built from a franchise
     * are rebuilt from the franchise item.
     */
    @Synchronized
    fun relayoutGroups() {
        // With no regular page there is nothing to lay out again, so only pages ahead are filled.
        if (!hasRegularGroup()) {
            fillPagesAhead()
            return
        }
        // Cover items go back among the others; a cover's placeholder (no id) is not an item.
        val items = groups.filter { it.type == Group.Type.REGULAR || it.type == Group.Type.FAVORITE_COVER }
                .flatMap { it.items }
                .filter { it.id != null }
                .map { it.parentGroup ?: it }
                .distinct()
        val pending = ungroupedItems
        // The pages are cleared before paginateItems runs, so the collected items no longer count
        // as grouped and are not rejected.
        groups = listOf(loadingGroup)
        paginateItems(items + pending)
        fillPagesAhead()
    }

    companion object {
        fun isValidCoverItem(item: FeedItem): Boolean {
            // Only posts that pass item validation and are not muted by the user may appear on a
            // cover.
            return item.isPost() && isValidItem(item) && !FlipboardManager.instance.getUser().isItemMuted(item)
        }
    }

}
