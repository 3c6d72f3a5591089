/*
 * Fetches section feeds from the server, reads the JSON response as a stream of FeedItems and
 * applies each item to Section objects. refreshSections sends one request covering many sections,
 * with the ids of items already held in a form body, publishes the parsed stream once and splits
 * it per section by sectionID; loadMoreItems fetches one further page for a single section. Both
 * paths share the same filters: items without a type are dropped, a reset-user meta item ends the
 * stream, and user-metadata items are consumed into a UserStateHolder that is applied only when
 * the stream completes. processFeedItem routes each remaining item into section metadata, the
 * sidebar or an UpdateResults list. A section's inProgress flag is set before a request and
 * cleared when its stream terminates, and canUpdateSection refuses sections whose flag is still
 * set.
 */
package flipboard.service

import flipboard.abtest.ExperimentManager
import flipboard.gui.section.StoryboardUtil
import flipboard.io.SectionCache
import flipboard.json.JsonUtil
import flipboard.model.FeedItem
import flipboard.toolbox.ChangeObserver
import flipboard.toolbox.UrlUtil
import flipboard.toolbox.equalsText
import flipboard.toolbox.isNotNullOrEmpty
import flipboard.toolbox.observableFromEmitter
import flipboard.toolbox.onWorkerThread
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ExceptionReporter
import flipboard.util.Log
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.LinkedHashMap
import javax.net.ssl.SSLException
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.HttpException
import rx.Emitter
import rx.Observable

/**
 * Stateless apart from the update-id counter; every request keeps its own UpdateResults and
 * UserStateHolder, so overlapping requests for different sections do not share mutable state here.
 */
object FeedUpdater {

    val log = Log.getLog("updateFeed")

    private val formContentType = MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8")
    /**
     * Counter that tags each refresh or load-more so its log lines can be told apart; it only
     * feeds log messages.
     */
    private var nextUpdateId: Long = 1337
    /**
     * Returns the current value and then increments it (post-increment), so the first request gets
     * the starting value; the lock gives concurrent callers distinct ids.
     */
    @Synchronized private fun nextUpdateId() = nextUpdateId++

    private fun logTag() = if (log === Log.main) Log.tag else "${Log.tag}: ${log.name}"

    // Builds the message only when the log is enabled.
    private inline fun logDebug(throwable: Throwable? = null, message: () -> String) {
        if (log.isEnabled) {
            if (throwable == null) {
                android.util.Log.d(logTag(), message())
            } else {
                android.util.Log.d(logTag(), message(), throwable)
            }
        }
    }

    /**
     * Wraps a single section into refreshSections without a listener; the return value only says
     * whether a request was started, not whether it succeeded.
     */
    @JvmOverloads
    @JvmStatic
    fun refreshSection(section: Section, wasAutoRefresh: Boolean, limit: Int = -1, fields: List<Section>? = null, extraParams: Map<String, Any?> = emptyMap(), userInitiated: Boolean = false): Boolean {
        return refreshSections(listOf(section), wasAutoRefresh, limit, fields, extraParams, null, userInitiated)
    }

    /**
     * Manual refresh with an explicit item limit; wasAutoRefresh is false, so the mobile-data
     * check in refreshSections does not apply.
     */
    @JvmStatic
    fun refreshSection(section: Section, limit: Int): Boolean {
        return refreshSection(section, false, limit)
    }

    /**
     * Manual refresh with the default limit and extra query parameters.
     */
    @JvmStatic
    fun refreshSection(section: Section, extraParams: Map<String, Any?>): Boolean {
        return refreshSection(section, false, -1, null, extraParams)
    }

    /**
     * This overload always passes wasAutoRefresh = true, so it is skipped when mobile data is set
     * to on-demand.
     */
    @JvmStatic
    fun refreshSections(sectionsToUpdate: Collection<Section>, fields: List<Section>?, extraParams: Map<String, Any?>,
                        listener: ChangeObserver<Section, Section.Message, Any?>?): Boolean {
        return refreshSections(sectionsToUpdate, true, -1, fields, extraParams, listener)
    }

    /**
     * Returns false when nothing is requested (auto refresh on on-demand mobile data, or no
     * eligible section); true means the request was started and results arrive asynchronously
     * through each section's listeners and event bus.
     */
    @JvmOverloads
    @JvmStatic
    fun refreshSections(sectionsToUpdate: Collection<Section>, wasAutoRefresh: Boolean, limit: Int = -1, fields: List<Section>? = null,
                        extraParams: Map<String, Any?> = emptyMap(),
                        listener: ChangeObserver<Section, Section.Message, Any?>? = null,
                        userInitiated: Boolean = false): Boolean {
        val updateId = nextUpdateId()
        logDebug { "[$updateId] >> REFRESH BEGIN" }

        // Only automatic refreshes are blocked here; a refresh with wasAutoRefresh false goes
        // ahead on mobile data.
        if (wasAutoRefresh && FlipboardManager.instance.networkManager.isMobileDataOnDemand()) {
            logDebug { "[$updateId] << REFRESH END (aborted, mobile data usage set to 'on-demand')" }
            return false
        }

        // Keeps only eligible sections, keyed by remoteId in input order; two sections with the
        // same remoteId leave only the later one, because associateByTo overwrites the earlier
        // entry.
        val sections: LinkedHashMap<String, Section> = sectionsToUpdate
                .filter { canUpdateSection(updateId, it, false) }
                .associateByTo(LinkedHashMap(), {it.remoteId})
        if (sections.isEmpty()) {
            logDebug { "[$updateId] << REFRESH END (no sections to refresh)" }
            return false
        }
        // For remote ids "a" and "b" this gives "a,b", the list the server answers for in one
        // response.
        val sectionIds = sections.keys.joinToString(",")
        // A negative limit selects the configured default, while 0 is kept, so a limit-0 refresh
        // sends no known item ids and later skips updateTimestamp.
        val limit = if (limit < 0) ConfigManager.getConfig().FeedFetchInitialItemCount else limit
        // Stays null when no fields list is given.
        val fields = fields?.joinToString(",") { it.remoteId }

        // Maps item id to the item object the client already holds; mergeAbbreviated swaps
        // abbreviated server items for these objects.
        val itemsToInclude = LinkedHashMap<String, FeedItem>()

        sections.values.forEach { section ->
            logDebug { "[$updateId]     [${section.title}] refreshing section, wasAutoRefresh: $wasAutoRefresh, limit: $limit, remote ID: ${section.remoteId}" }
            listener?.let { section.addObserver(it) }
            section.loadMorePending = false
            section.setInProgress(true)

            // Takes at most limit items with an id from each section; an id shared by two sections
            // keeps the item of the later section.
            section.items.filter { it.id != null }.take(limit).forEach { item -> itemsToInclude[item.id!!] = item }
        }

        val body = if (itemsToInclude.isNotEmpty()) {
            // For ids x and y the body is "item=x&item=y"; the empty-string fallback never applies
            // because items without an id were filtered out above.
            val itemIds = itemsToInclude.values.joinToString("&item=", prefix = "item=") { it.id ?: "" }
            RequestBody.create(formContentType, itemIds.toByteArray())
        } else {
            RequestBody.create(formContentType, ByteArray(0))
        }

        // One holder per request, written by processUserMetadata and read once in doOnCompleted.
        val userState = UserStateHolder()
        val response = FlipboardManager.instance.flapClient.api.refreshFeeds(sectionIds, wasAutoRefresh, limit, fields,
                extraParams, body)
        // Abbreviated items are merged before shouldProcessItem runs, because they arrive without
        // a type and would otherwise be dropped as typeless.
        val connectableFeed = response.subscribeOnIo()
                .flatMap { parseResponseItems(it) }
                .map { mergeAbbreviated(it, itemsToInclude, updateId) }
                .filter { shouldProcessItem(updateId, it) }
                .doOnSubscribe {
                    if (userInitiated) {
                        FlipboardManager.instance.networkManager.userRequestCount.incrementAndGet()
                    }
                }
                .takeUntil { handleResetUser(updateId, it!!) }
                .filter { !processUserMetadata(updateId, it!!, userState) }
                .doOnCompleted { applyUserStateRevision(updateId, userState) }
                .doOnTerminate {
                    logDebug { "[$updateId] << REFRESH END (all section refreshes completed!)" }
                    FlipboardManager.instance.user.saveChanges()
                    if (userInitiated) {
                        FlipboardManager.instance.networkManager.userRequestCount.decrementAndGet()
                    }
                }
                .publish()
        // Each section gets its own UpdateResults, starting empty with allItemsNew true, which
        // becomes its complete item list when its end-of-stream meta item arrives.
        sections.forEach { (sectionId, section) ->
            val state = UpdateResults(ArrayList(limit), true)
            // Each section only receives the items of its own feed.
            val observable = connectableFeed
                    .filter { it?.sectionID == sectionId }
                    .doOnSubscribe {
                        logDebug { "[$updateId]     [${section.title}] FETCH_TRIGGERED" }
                        section.eventBus.post(Section.FetchEvent.Triggered(false))
                    }
            // Per-section flag captured by the lambda below, so Started is posted once per section
            // and only when that section actually receives an item.
            var firstItem = true
            observable
                    .doOnNext {
                        // Only do something if this is the first item for this request.
                        if (firstItem) {
                            firstItem = false
                            logDebug { "[$updateId]     [${section.title}] FETCH_STARTED" }
                            // Cleared on the first item, so an end-of-feed state from an earlier
                            // fetch does not survive a refresh that returns content.
                            section.endOfFeed = false
                            section.eventBus.post(Section.FetchEvent.Started(false))
                        }
                    }
                    .doOnNext { processFeedItem(updateId, it!!, section, false, state) }
                    .doOnCompleted {
                        // Sections refreshed with limit 0 are not marked as updated.
                        if (limit > 0) {
                            updateTimestamp(section)
                        }
                    }
                    .doOnError { refreshErrorHandler(updateId, section, wasAutoRefresh, limit, sectionId, sectionIds, it) }
                    .doOnTerminate { clearUpdateState(section) }
                    .subscribe(ObserverAdapter())
        }
        // Called only after every section has subscribed; connecting earlier could emit items
        // before a subscriber exists and lose them.
        connectableFeed.connect()
        return true
    }

    /**
     * With no network the failure is only logged; otherwise it is reported, except for
     * network-type errors when the config flag is off. In every case listeners get EXCEPTION and
     * END_UPDATE(true), and a Failed event is posted for a refresh.
     */
    private fun refreshErrorHandler(updateId: Long, section: Section, wasAutoRefresh: Boolean, limit: Int, sectionId: String, sectionIds: String, e: Throwable) {
        if (!FlipboardManager.instance.networkManager.isNetworkAvailable()) {
            logDebug { "[$updateId]     [${section.title}] NETWORK UNAVAILABLE (connected=${FlipboardManager.instance.networkManager.isConnected()}, paused=${FlipboardManager.instance.networkManager.paused})" }
        } else {
            logDebug(e) { "[$updateId]     [${section.title}] EXCEPTION" }
            // For example, a SocketTimeoutException with the flag off is not reported, while a
            // parsing exception always is.
            if (ConfigManager.getConfig().LogUpdateFeedFailuresCausedByNetworkErrors || !isNetworkError(e)) {
                ExceptionReporter.report(IllegalStateException("Feed refresh failed", e),
                        "wasAutoRefresh=$wasAutoRefresh\nlimit=$limit\nsectionId=${section.tocSection.getRemoteid()}\nupdateId=$updateId\nsectionUpdateIds=$sectionIds")
            }
        }
        section.notifyListeners(Section.Message.EXCEPTION, e)
        section.notifyListeners(Section.Message.END_UPDATE, true)
        section.eventBus.post(Section.FetchEvent.Failed(false, e))
    }

    /**
     * Shared cleanup for refresh streams; loadMoreItems performs the same two resets inline.
     */
    private fun clearUpdateState(section: Section) {
        section.currentRequest = null
        section.setInProgress(false)
    }

    /**
     * Records the current time as the last update and persists the section.
     */
    private fun updateTimestamp(section: Section) {
        section.markUpdated(System.currentTimeMillis())
        Section.save(section)
    }

    // An abbreviated item (an id without a type) is replaced by the already known item with the same id.
    private fun mergeAbbreviated(item: FeedItem?, itemsToInclude: LinkedHashMap<String, FeedItem>, updateId: Long): FeedItem? {
        val id = item?.id
        if (id != null && item.type == null) {
            val existingItem = itemsToInclude[id]
            if (existingItem != null) {
                // The known item takes the server item's sectionID so the per-section filter in
                // refreshSections routes it to the right section; an unmatched abbreviated item is
                // returned unchanged and later dropped by shouldProcessItem because it has no
                // type.
                existingItem.sectionID = item.sectionID
                return existingItem
            }
            logDebug { "[$updateId]     couldn't find existing item match for abbreviated item ($id)" }
        }
        return item
    }

    /**
     * Handles one item in three ways: meta items change section state or metadata, sidebar items
     * go to the sidebar, and all other items are prepared and collected in state.items, which
     * reach the section only when an end-of-stream meta item arrives.
     */
    fun processFeedItem(updateId: Long, item: FeedItem, section: Section, isLoadMore: Boolean, state: UpdateResults) {
        when {
            equalsText(item.type, "meta", false) -> {
                item.invite?.apply {
                    // The invite is acted on only when both the token and the target magazine are
                    // present.
                    if (inviteToken != null && magazineTarget != null) {
                        logDebug { "[$updateId]     [${section.title}] processing magazine contributor invite" }
                        UsageEvent.create(UsageEvent.EventAction.receive_contributor_invite, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.section_id, section.tocSection.getRemoteid()).set(UsageEvent.CommonEventData.magazine_id, magazineTarget).submit()
                        section.notifyListeners(Section.Message.ACCEPT_INVITE, this)
                        section.sectionChangedSubject.onNext(Section.Message.InviteReceived(this))
                    }
                }

                // End-of-stream meta item: marks the end of this section's response.
                if (item.eOS) {
                    // Only a refresh clears the server's refresh demand; a load-more end leaves it
                    // in place.
                    if (isLoadMore == false) {
                        section.refreshRequired = false
                    }
                    when (item.action) {
                        "relogin" -> {
                            section.reset()
                            section.notifyListeners(Section.Message.RELOGIN, item.service)
                            section.reloginRequired = true
                        }
                        "refresh" -> {
                            section.refreshRequired = true
                        }
                        // Normal end: for a refresh, state.items holds only this response's items,
                        // so they replace the section's content; for load-more the list was seeded
                        // with the existing items, so the result is old items followed by new
                        // ones.
                        null -> {
                            section.meta.setNoItemsText(item.noItemsText)
                            section.replaceItems(state.items)
                            // A noItemStatus other than -1, or neverLoadMore, marks the feed as
                            // finished; a null item is appended as an end marker only when the
                            // section is non-empty.
                            if (item.neverLoadMore || item.noItemStatus != -1) {
                                section.endOfFeed = true
                                if (!section.isEmpty()) {
                                    section.addItem(null as FeedItem?)
                                }

                            }
                            if (isLoadMore == false) {
                                section.onRefreshFinished()
                            }
                            Section.save(section)
                            // When a refresh leaves the section empty but more can be loaded, a
                            // load-more is scheduled 100 ms later.
                            if (isLoadMore == false && section.canLoadMore() && section.isEmpty()) {
                                FlipboardManager.instance.postDelayed(100) { loadMore(section) }
                            }
                        }
                    }
                    // Ended and END_UPDATE are posted for every end-of-stream item, including the
                    // relogin and refresh actions and any other action string, which otherwise
                    // changes nothing.
                    logDebug { "[$updateId]     [${section.title}] FETCH_ENDED (EOF = ${section.endOfFeed})" }
                    section.eventBus.post(Section.FetchEvent.Ended(isLoadMore))
                    section.notifyListeners(Section.Message.END_UPDATE, isLoadMore == false)

                } else {
                    // The item contains updated meta-data about the section.
                    item.section?.let { updatedData ->
                        val tocSection = section.tocSection
                        // The cache entry is removed while the section still has its old remote
                        // id, before the sync below overwrites it.
                        if (tocSection.getRemoteid() != updatedData.remoteid) {
                            SectionCache.remove(section)
                        }

                        // Each changed flag is computed before its setter runs; the boolean fields
                        // _private and isBlockingAuthor are always copied, while nullable fields
                        // are copied only when present.
                        FlipboardManager.instance.user.sync(object : User.SyncStateListener {
                            override fun update(): Boolean {
                                var changed = false

                                val remoteid = updatedData.remoteid
                                if (remoteid != null) {
                                    changed = tocSection.getRemoteid() != remoteid
                                    tocSection.setRemoteid(remoteid)
                                }

                                val isPrivate = updatedData._private
                                changed = changed || tocSection.get_private() != isPrivate
                                tocSection.set_private(isPrivate)

                                val service = updatedData.service
                                if (service != null) {
                                    changed = changed || tocSection.getService() != service
                                    tocSection.setService(service)
                                }

                                val isBlockingAuthor = updatedData.isBlockingAuthor
                                changed = changed || tocSection.isBlockingAuthor() != isBlockingAuthor
                                tocSection.setBlockingAuthor(isBlockingAuthor)

                                val title = updatedData.title
                                if (title != null) {
                                    changed = changed || tocSection.getTitle() != title
                                    tocSection.setTitle(title)
                                }

                                val description = updatedData.description
                                if (description != null) {
                                    changed = changed || tocSection.getDescription() != description
                                    tocSection.setDescription(description)
                                }

                                val image = updatedData.getImage()
                                if (image != null) {
                                    changed = changed || tocSection.getImageUrl() != image
                                    tocSection.setImageUrl(image)
                                }

                                val userid = updatedData.userid
                                if (userid != null) {
                                    changed = changed || tocSection.getUserid() != userid
                                    tocSection.setUserid(userid)
                                }

                                val feedType = updatedData.feedType
                                if (feedType != null) {
                                    changed = changed || tocSection.getFeedType() != feedType
                                    tocSection.setFeedType(feedType)
                                }

                                // The sync result is true only if some field changed and the
                                // section is part of the user's table of contents.
                                return changed && section.isInToc
                            }
                        })
                        // These meta fields are overwritten even when the server sends null,
                        // except magazineVisibility, which keeps its old value when the update has
                        // none.
                        section.meta.apply {
                            mastheadLogoLight = updatedData.mastheadLogoLight
                            mastheadLogoDark = updatedData.mastheadLogoDark
                            isNumbered = updatedData.enumerated
                            topicImage = updatedData.brick
                            magazineContributorsCanInviteOthers = updatedData.magazineContributorsCanInviteOthers
                            contentService = updatedData.contentService
                            partnerId = updatedData.partnerId
                            ecommerceCheckoutURL = updatedData.ecommerceCheckoutURL
                            campaignTarget = updatedData.campaignTarget
                            authorDisplayName = updatedData.authorDisplayName
                            authorUsername = updatedData.authorUsername
                            magazineTarget = updatedData.magazineTarget
                            updatedData.magazineVisibility?.let {magazineVisibility = it }
                            canAddToFlipboard = updatedData.canAddToFlipboard
                            isMember = updatedData.isMember
                            authorDescription = updatedData.authorDescription
                            joinTarget = updatedData.joinTarget
                            reason = updatedData.reason
                        }
                        section.noContentDisplayStyle = updatedData.noContentDisplayStyle
                        // Persists the section with the new metadata.
                        Section.save(section)
                    }
                }
            }
            // Sidebar items are handled differently than stream items.
            item.isSidebar() -> {
                logDebug { "[$updateId]     [${section.title}] SIDEBAR_ITEM (type: ${item.sidebarType}, group ID: ${item.groupId})" }
                // Sidebar items go straight to the section and are not part of state.items or the
                // end-of-stream replacement.
                section.addSidebarItem(item)
            }
            // It's a regular item in the stream.
            else -> {
                // The item is prepared and its offline URLs are collected before it is stored, so
                // it is ready when the section takes the list at end of stream.
                prepareItem(item)
                item.urlsToPrepareForMinimalOffline = OfflineUrls.collect(item, false)
                state.items.add(item)

                // Guards the whole block so the child-item loop is not run when logging is off.
                if (log.isEnabled) {
                    val itemCount = state.items.size
                    // "(abbrev.)" appears when the section already holds this item, which is the
                    // case for abbreviated items merged with known ones.
                    logDebug { "[$updateId]     [${section.title}] ITEM #$itemCount: <${item.type}> ${item.id}${if (section.items.contains(item)) " (abbrev.)" else ""}" }
                    if (isNotNullOrEmpty(item.items)) {
                        item.items?.forEachIndexed { i, it ->
                            logDebug { "[$updateId]     [${section.title}] ITEM #$itemCount-${i + 1}: <${it.type}> ${it.id}" }
                        }
                    }
                }
                section.eventBus.post(Section.FetchEvent.ItemReceived(isLoadMore, item))
                // Once an item already present in the section is seen, allItemsNew stays false;
                // load-more starts it at false, so it never changes there.
                if (state.allItemsNew) {
                    state.allItemsNew = section.containsItem(item).not()
                }
            }
        }
    }

    /** Refreshes the section; followedSections are sent along (the topics just followed). */
    @JvmStatic
    @JvmOverloads
    fun updateFeed(section: Section, wasAutoRefresh: Boolean, followedSections: List<Section>? = null): Boolean {
        // followedSections is passed as the fields list, sent joined by remote id.
        return refreshSection(section, wasAutoRefresh, -1, followedSections)
    }

    /**
     * Uses the nextPageKey of the last item that has one; for items A(k1), B(none), C(k2) the
     * reversed scan gives [k2, k1] and k2 is used. With no keys, null is passed and loadMoreItems
     * aborts.
     */
    fun loadMore(section: Section) {
        val duplicate = ArrayList(section.items)
        duplicate.reverse()
        val pageKeys = mutableListOf<String>()
        for (item in duplicate) {
            item.nextPageKey?.let { pageKeys.add(it) }
        }
        loadMoreItems(section, pageKeys.firstOrNull(), emptyMap())
    }

    @JvmStatic
    fun parseResponseItems(body: ResponseBody): Observable<FeedItem> {
        // The reader pulls items from the response stream on demand, so the whole body is not
        // parsed up front.
        val itemReader = JsonUtil.readStream(body.byteStream(), FeedItem::class.java)
        // Create a lazy Observable that generates a FeedItem for each item in the response stream.
        return observableFromEmitter<FeedItem>(Emitter.BackpressureMode.BUFFER) { emitter ->
            emitter.setCancellation { }
            while (itemReader.hasNext()) {
                emitter.onNext(itemReader.next())
            }
            emitter.onCompleted()
        }.onWorkerThread()
    }

    /**
     * Guards run in order: a blank page key, a server-required refresh, then canUpdateSection; any
     * failing one returns without a request and leaves inProgress unchanged.
     */
    fun loadMoreItems(section: Section, pageKey: String?, extraParams: Map<String, Any?>) {
        val updateId = nextUpdateId()
        logDebug { "[$updateId] >> LOAD-MORE BEGIN" }
        if (pageKey.isNullOrBlank()) {
            logDebug { "[$updateId] << LOAD-MORE END (aborted, pageKey is null or blank)" }
            return
        }
        if (section.refreshRequired) {
            logDebug { "[$updateId] << LOAD-MORE END (aborted, section refresh is required by server)" }
            return
        }

        if (canUpdateSection(updateId, section, true).not()) {
            logDebug { "[$updateId] << LOAD-MORE END (no sections to load more)" }
            return
        }
        logDebug { "[$updateId]     [${section.title}] loading more for section, pageKey: $pageKey, remote ID: ${section.remoteId}" }
        section.loadMorePending = false
        section.setInProgress(true)
        // Load-more uses its own configured page size and not the refresh limit.
        val limit = ConfigManager.getConfig().FeedFetchLoadMoreItemCount

        val encodedPageKey = UrlUtil.encode(pageKey)
        val userState = UserStateHolder()
        // The state is seeded with a copy of the current items, so the end-of-stream replaceItems
        // keeps them and appends the new page.
        val initialItems = ArrayList(section.items)
        val state = UpdateResults(initialItems, false)

        val response = FlipboardManager.instance.flapClient.api
                .loadMoreForFeed(section.remoteId, limit, encodedPageKey, extraParams)
        // A single subscriber and no per-section split, since only one section is involved;
        // abbreviated items are not merged here, so typeless items are dropped by
        // shouldProcessItem.
        val callFeed = response.subscribeOnIo()
                .flatMap { parseResponseItems(it) }
                .filter { shouldProcessItem(updateId, it) }
                .takeUntil { handleResetUser(updateId, it) }
                .filter { !processUserMetadata(updateId, it, userState) }
                .doOnSubscribe {
                    logDebug { "[$updateId]     [${section.title}] FETCH_TRIGGERED" }
                    section.eventBus.post(Section.FetchEvent.Triggered(true))
                }
        var firstItem = true
        callFeed
                .doOnNext {
                    // Only do something if this is the first item for this request.
                    if (firstItem) {
                        firstItem = false
                        logDebug { "[$updateId]     [${section.title}] FETCH_STARTED" }
                        section.eventBus.post(Section.FetchEvent.Started(true))
                    }
                }
                .doOnNext { processFeedItem(updateId, it, section, true, state) }
                .doOnCompleted { applyUserStateRevision(updateId, userState) }
                .doOnError { loadMoreErrorHandler(updateId, section, limit, encodedPageKey, it) }
                .doOnTerminate {
                    logDebug { "[$updateId] << LOAD-MORE END (section load-more completed!)" }
                    section.currentRequest = null
                    section.setInProgress(false)
                    FlipboardManager.instance.user.saveChanges()
                }
                .subscribe(ObserverAdapter())
    }

    /**
     * Groups and albums get a copied child list, storyboard preparation, and then recursive
     * preparation of each child; leaf items get their excerpt normalised.
     */
    private fun prepareItem(item: FeedItem) {
        val items = item.items
        if (items != null && (item.isGroup() || item.isAlbum())) {
            // Replaces the children with a copy made by toList before preparing them.
            item.items = items.toList()
            if (item.isStoryBoard()) {
                StoryboardUtil.prepare(item)
            }
            item.items?.forEach {
                prepareItem(it)
            }
        } else {
            val excerptText = item.excerptText
            // Both "" and "   " count as blank and become null.
            if (excerptText != null && excerptText.isBlank()) {
                item.excerptText = null
            }
            // Computes the lazily derived texts up front.
            item.plainText
            item.getStrippedExcerptText()
        }
    }

    /**
     * Same flow as refreshErrorHandler, but END_UPDATE carries false and the Failed event is
     * marked as a load-more.
     */
    private fun loadMoreErrorHandler(updateId: Long, section: Section, limit: Int, encodedPageKey: String?, e: Throwable) {
        if (!FlipboardManager.instance.networkManager.isNetworkAvailable()) {
            logDebug { "[$updateId]     [${section.title}] NETWORK UNAVAILABLE (connected=${FlipboardManager.instance.networkManager.isConnected()}, paused=${FlipboardManager.instance.networkManager.paused})" }
        } else {
            logDebug(e) { "[$updateId]     [${section.title}] EXCEPTION" }
            if (ConfigManager.getConfig().LogUpdateFeedFailuresCausedByNetworkErrors || !isNetworkError(e)) {
                ExceptionReporter.report(IllegalStateException("Feed load-more failed", e),
                        "limit=$limit\npageKey=$encodedPageKey\nsectionId=${section.tocSection.getRemoteid()}")
            }
        }
        section.notifyListeners(Section.Message.EXCEPTION, e)
        section.notifyListeners(Section.Message.END_UPDATE, false)
        section.eventBus.post(Section.FetchEvent.Failed(true, e))
    }

    /**
     * Returns true for every userMetadata item, so the filter removes it and sections never see
     * it. A logged-in user gets the state revision and services updated; otherwise a positive
     * userid replaces the uid and is flagged. Server experiments are set either way when user info
     * is present.
     */
    private fun processUserMetadata(updateId: Long, item: FeedItem, state: UserStateHolder): Boolean {
        if (item.isType("userMetadata")) {
            logDebug { "[$updateId]     processing user meta data" }
            item.user?.let { userInfo ->
                if (FlipboardManager.instance.user.isLoggedIn()) {
                    userInfo.stateRevisions?.user?.let { revision ->
                        state.userStateRevision = Integer.parseInt(revision)
                        logDebug { "[$updateId]     processing user meta data - discovered new user state revision" }
                    }
                    FlipboardManager.instance.user.updateServices(userInfo.myServices, userInfo.myReadLaterServices)

                } else if (userInfo.userid > 0) {
                    logDebug { "[$updateId]     processing user meta data - found new user ID: ${userInfo.userid}" }
                    val newUserId = userInfo.userid.toString()
                    FlipboardManager.instance.user.updateUid(newUserId)

                    state.userIdChanged = true
                }

                ExperimentManager.setServerExperiments(userInfo.experiments)
            }
            return true
        }
        return false
    }

    /**
     * Runs only on completion, not on error. A recorded revision takes precedence; the user-id
     * sync runs only when no revision was recorded, since 0 means none was seen.
     */
    private fun applyUserStateRevision(updateId: Long, state: UserStateHolder) {
        if (state.userStateRevision != 0) {
            // Apply new user state revision
            logDebug { "[$updateId]     checking for new user state revision" }
            FlipboardManager.instance.user.checkStateRevision(state.userStateRevision)

        } else {
            if (state.userIdChanged && FlipboardManager.instance.user.hasUid()) {
                // Apply new user ID in user state
                logDebug { "[$updateId]     updating to new user ID in user state" }
                FlipboardManager.instance.user.sync(null as User.SyncStateListener?)
            }
        }
    }

    /**
     * Drops nulls, typeless items (including end-of-stream markers without a type) and sidebar
     * groups whose child list is null; an empty child list still passes.
     */
    private fun shouldProcessItem(updateId: Long, item: FeedItem?): Boolean {
        if (item == null) {
            logDebug { "[$updateId]     skipping item (item is null)" }
            return false
        }
        if (item.type == null) {
            logDebug { "[$updateId]     skipping item (item has no type, may be the end-of-stream item)" }
            return false
        }
        if (item.isSidebar() && item.sidebarType == "group" && item.items == null) {
            logDebug { "[$updateId]     skipping item (item is a sidebar group, but has no child items)" }
            return false
        }
        return true
    }

    /**
     * Returns true for a reset-user meta item, which makes takeUntil complete the stream after
     * forwarding it; the reset itself is posted to the main thread.
     */
    private fun handleResetUser(updateId: Long, item: FeedItem): Boolean {
        val needUpdate = equalsText(item.type, "meta", false) && item.action == "resetUser"
        if (needUpdate) {
            logDebug { "[$updateId]     resetting user" }
            val manager = FlipboardManager.instance
            manager.log.warn("User reset by flap")
            ExceptionReporter.report(IllegalStateException("User reset by flap"), null)
            manager.runOnMainThread(Runnable { manager.resetUser() })
        }
        return needUpdate
    }

    /**
     * HttpException is counted as a network error, so HTTP error statuses are not reported when
     * the config flag is off.
     */
    private fun isNetworkError(e: Throwable): Boolean {
        return e is HttpException || e is UnknownHostException || e is SocketException ||
                e is SocketTimeoutException || e is SSLException
    }

    /**
     * Refuses client-only synthetic sections, sections that already have a request in progress,
     * load-more past the end of the feed, and service sections the user is not logged in to;
     * checks run in that order.
     */
    private fun canUpdateSection(updateId: Long, section: Section, isLoadMore: Boolean): Boolean {
        if (section.isSynthetic) {
            // Section is synthetically created on the client; it should never be updated
            logDebug { "[$updateId]     [${section.title}] skipping section (section is synthetically created on the client; it should never be updated)" }
            return false
        }
        if (section.inProgress.get()) {
            // Another update request for this section is already in progress
            logDebug { "[$updateId]     [${section.title}] skipping section (another update request for this section is already in progress)" }
            return false
        }
        if (isLoadMore && section.endOfFeed) {
            // Trying to load more items, but already reached end of feed
            logDebug { "[$updateId]     [${section.title}] skipping section (trying to load more items, but already reached end of feed)" }
            // Clears the pending load-more so the request is not retried for a feed that has
            // already ended.
            section.loadMorePending = false
            return false
        }
        if (FlipboardManager.instance.isServiceSection(section.tocSection.getRemoteid()) && !FlipboardManager.instance.user.isLoggedInToService(section.tocSection.getRemoteid())) {
            // Not logged in to section's service account
            logDebug { "[$updateId]     [${section.title}] skipping section (not logged in to section's service account)" }
            return false
        }
        return true
    }
}
