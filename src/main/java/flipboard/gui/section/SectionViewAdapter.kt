/*
 * Turns a section's list of page groups into pages for a flip pager, one page per Group in groups,
 * each filled with item views chosen per feed item. instantiateItem picks the page view from the
 * group type (loading, no content, full-bleed ad or a regular SectionGroupView). For a regular
 * group it builds every item through createItemView and then tunes full bleed, margins and header
 * on the page. Page 0 can also get cover, profile or hero styling, and on a home carousel it is
 * wrapped in a padded FrameLayout instead of receiving a toolbar. destroyItem hands toolbars back
 * to the toolbarPool that bindToolbar draws from, and ids gathered from hide events in init turn
 * matching items into placeholders when a page is built.
 */
package flipboard.gui.section

import android.content.res.Configuration
import android.support.v4.view.PagerAdapter
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.activities.FlipboardActivity
import flipboard.collect.JsonParser
import flipboard.core.R
import flipboard.flip.FlipPagerAdapter
import flipboard.flip.FlipView
import flipboard.gui.BottomNavFlag
import flipboard.gui.FLTextIntf
import flipboard.gui.board.showSectionMenu
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.gui.section.cover.SectionCover
import flipboard.gui.section.item.ActivityItemView
import flipboard.gui.section.item.AdItem
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.AlbumItemView
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.CustomVideoItemView
import flipboard.gui.section.item.DfpAdItemView
import flipboard.gui.section.item.FlaggedItemView
import flipboard.gui.section.item.ImageItemViewPhone
import flipboard.gui.section.item.ImageItemViewTablet
import flipboard.gui.section.item.ListItemView
import flipboard.gui.section.item.MraidAdItemView
import flipboard.gui.section.item.NativeAdItemView
import flipboard.gui.section.item.ConstructedNativeAdItem
import flipboard.gui.section.item.PackageLinkItemView
import flipboard.gui.section.item.PageboxFallbackItemView
import flipboard.gui.section.item.PageboxGrid
import flipboard.gui.section.item.PageboxList
import flipboard.gui.section.item.PageboxPaginatedCarousel
import flipboard.gui.section.item.PostItemCoverPhone
import flipboard.gui.section.item.PostItemEnumeratedView
import flipboard.gui.section.item.PostItemPhone
import flipboard.gui.section.item.PostItemTablet
import flipboard.gui.section.item.RateMeItemView
import flipboard.gui.section.item.RoundUpItemView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.StatusItemView
import flipboard.gui.section.item.StoryboardItemView
import flipboard.gui.section.item.VideoAdItemView
import flipboard.gui.section.item.VideoItemView
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.ColorParser
import flipboard.toolbox.DimensionUtils
import flipboard.toolbox.ImageLoadSpec
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ErrorReporter
import flipboard.util.ItemActionLauncher
import flipboard.util.LayoutDirections
import flipboard.util.Log
import flipboard.util.ViewUtil

/**
 * Pager adapter whose position i always maps to groups[i]; section, the listeners and navFrom are
 * shared by every page it builds. showHeader and showCoverToolbar are plain constructor parameters
 * copied into fields in init.
 */
class SectionViewAdapter(private val activity: FlipboardActivity, private val section: Section,
                         private val onClickListener: View.OnClickListener,
                         private val onMenuItemClickListener: Toolbar.OnMenuItemClickListener,
                         private val mastheadClickListener: View.OnClickListener,
                         private val onHorizontalPageChange: () -> Unit,
                         private val navFrom: String,
                         private val mraidEnabled: Boolean, showHeader: Boolean, showCoverToolbar: Boolean,
                         private val sectionViewUsageTracker: SectionUsageTracker?, private val isHomeCarousel: Boolean) : FlipPagerAdapter() {

    /**
     * Replacing this list changes what getCount reports, and getItemPosition looks pages up in it
     * by indexOf, so a page whose group is no longer present reports POSITION_NONE.
     */
    internal var groups: List<Group> = listOf()
    /**
     * Set in init; passed with showCoverToolbar to bindToolbar, so only pages that are not wrapped
     * home carousel pages use them.
     */
    private val showHeader: Boolean
    private val showCoverToolbar: Boolean
    /**
     * Insertion-ordered ids filled from HideMessage events; an item whose id is in the set is
     * built as a hidden placeholder.
     */
    private val hiddenItemSet: MutableSet<String> = LinkedHashSet()

    /**
     * Shared across pages: instantiateItem passes it to bindToolbar, and destroyItem releases a
     * page's toolbar into it once the toolbar is detached.
     */
    private val toolbarPool: ImageLoadSpec = ImageLoadSpec(6)

    /**
     * Mutable per-item layout hints. instantiateItem creates a fresh instance for each item;
     * createItemView may set hasOpaqueHeader to true before building a child view, which changes
     * the same instance the caller passed in. Example of positionInSection: a group with
     * pageNumber 10 gives its third item (j = 2) the value 12.
     */
    data class ItemViewFlags(var area: SectionPageTemplate.Area, var inverted: Boolean, var hasOpaqueHeader: Boolean,
                             /** The position of the item in the entire section. */
                             var positionInSection: Int,
                             /** The number of FeedItems visible on the current vertical page. */
                             var itemsOnPage: Int,
                             /** The position of the item in the current group. */
                             private var positionInGroup: Int)

    override fun getCount(): Int {
        return groups.size
    }

    /**
     * Accepts either a SectionGroupView or a wrapper ViewGroup whose first child is one (the
     * FrameLayout used for a home carousel page). Anything else, or a group that is missing from
     * groups, yields POSITION_NONE so the pager removes that page; otherwise the page moves to its
     * group's current index.
     */
    override fun getItemPosition(o: Any): Int {
        val view = (if (o is SectionGroupView) o else (o as? ViewGroup)?.getChildAt(0)
                ?.let { it as? SectionGroupView }) ?: return PagerAdapter.POSITION_NONE
        val index = groups.indexOf(view.group)
        return if (index < 0) PagerAdapter.POSITION_NONE else index
    }


    /**
     * Builds one page, adds it to the FlipView container and returns the page itself as the pager
     * key, which isViewFromObject then matches by identity. The container must be a FlipView,
     * because it is cast to one when the page is added.
     */
    override fun instantiateItem(container: ViewGroup, i: Int): Any {
        val group = groups[i]

        // Always true when the adapter's mraidEnabled is false; otherwise it needs an "mraid" flag
        // on the group or a full-bleed adx item in it. The result also makes hasOpaqueHeader true
        // for every item on the page.
        group.mraidAllowed = !mraidEnabled || group.hasFlag("mraid")
                || group.items.any { it.isMraidAdxFullBleed() }
        val isFavoriteCover = group.type === Group.Type.FAVORITE_COVER

        var view: SectionGroupView
        LayoutDirections.trace("SectionViewAdapter.getPageForGroup")

        // A no-content group reuses the loading page with its loading indicator hidden.
        if (group.type === Group.Type.NO_CONTENT) {
            view = LoadingSectionView(activity, section, navFrom)
            (view as LoadingSectionView).hideLoading()
        } else if (group.type === Group.Type.LOADING) {
            view = LoadingSectionView(activity, section, navFrom)
        } else if (group.ad != null) {
            // full bleed ad group
            val adView = AdSectionView(activity, group, section, navFrom, group.ad!!.ad)
            // The ad is shown through a standalone AdItemView that is bound here, then placed full
            // bleed inside the AdSectionView.
            val adItemView = View.inflate(activity, R.layout.item_ad, null) as AdItemView
            adItemView.bind(section, group.ad!!)
            adItemView.setVideoInfo(adView.ad)
            adView.setAdItemView(adItemView)
            adView.setFullBleed(true)
            view = adView
        } else {
            // Only an image page on a tablet asks setupHeader for a full-bleed section header.
            var fullBleedSection = false
            view = SectionGroupView(activity, group, section, sectionViewUsageTracker, navFrom)
            // Flags are tested in this order and only the first match counts, so a group flagged
            // both "image" and "video" becomes an image page only.
            if (group.hasFlag("image")) {
                view.imagePage = true
                fullBleedSection = FlipboardManager.instance.isTablet
            } else if (group.hasFlag("video")) {
                view.videoPage = true
            } else if (group.hasFlag("section")) {
                view.sectionTilePage = true
            } else if (group.hasFlag("audio")) {
                view.audioPage = true
            }

            // The returned value becomes ItemViewFlags.inverted for every item, which later
            // selects the white or grey item background in createItemView.
            var headerBackground = view.setupHeader(fullBleedSection)
            // only the first playable video on a page may autoplay
            var autoplayHasBeenBoundOnPageYet = false
            // Orientation is read once per page, and every area lookup below uses it.
            val isPortrait = FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            for (j in group.items.indices) {
                var item = group.items[j]

                var itemType = item.type
                // An item with no type is reported and treated as "status" for the page-level
                // checks below. It is replaced by its first referring item when one exists;
                // createItemView still picks a view from the item's own predicates.
                if (itemType == null) {
                    ErrorReporter.report(IllegalStateException("Unknown item in group"), JsonParser.toJson(item))
                    Log.main.info("Not sure what kind of item %s is!", item)
                    itemType = "status"
                    item = item.referredByItems?.firstOrNull() ?: item
                }

                // The template must provide an area for each item index of the group in the
                // current orientation.
                val area = group.template.getAreas(isPortrait)[j]
                // Full bleed needs the area's flag for the current orientation and no group
                // header; for example, a portrait area marked fullBleedPortrait still gives
                // fullBleed false when group.info is set.
                val fullBleedItem = isPortrait && area.fullBleedPortrait || !isPortrait && area.fullBleedLandscape
                val hasHeader = group.info != null
                val fullBleed = fullBleedItem && !hasHeader
                val hasDescription = !item.getStrippedExcerptText().isNullOrEmpty()
                val hasTitle = !item.title.isNullOrEmpty()

                val inflater = LayoutInflater.from(activity)
                var itemView: AdItem? = null
                // Pagebox pages require sidebarGroup and its pageboxHints to be non-null. An
                // unknown hint type leaves itemView null, so nothing is added for that item, and
                // only the carousel variant is bound here.
                if (itemType == "pagebox") {
                    val pageboxHints = group.sidebarGroup!!.pageboxHints!!
                    val isPhone = FlipboardManager.instance.isPhone
                    when (pageboxHints.type) {
                        "pageboxFindFriends", "pageboxCreateAccount", "pageboxAddService", "pageboxCompleteProfile" -> itemView = PageboxFallbackItemView(activity)
                        "pageboxGrid" -> itemView = View.inflate(activity, R.layout.item_pagebox_grid, null) as PageboxGrid
                        "pageboxCarousel" -> {
                            itemView = View.inflate(activity, R.layout.item_pagebox_paginated_carousel, null) as PageboxPaginatedCarousel
                            view.setFullBleed(true)
                            itemView.bind(section, null)
                        }
                        "pageboxList" -> {
                            itemView = View.inflate(activity, R.layout.item_pagebox_list, null) as PageboxList
                            view.setFullBleed(isPhone)
                        }
                    }
                } else {
                    // itemsOnPage is the template's item count rather than the group's item count,
                    // and hasOpaqueHeader set here stops createItemView from making the item full
                    // bleed.
                    val itemViewFlags = ItemViewFlags(area, headerBackground, hasHeader || group.mraidAllowed, group.pageNumber + j, group.template.numberOfItems, j)

                    // The video that could autoplay is the item itself, a post's inline H.264
                    // video, or the inline video of the item a native ad refers to.
                    val videoItem = when {
                        item.isVideo() -> item
                        item.isPost() -> item.getInlineH264VideoItem()
                        item.isNativeAd() -> item.refersTo?.getInlineH264VideoItem()
                        else -> null
                    }
                    // Example: for a page holding a post with an H.264 URL and then a video with
                    // one, the post gets autoPlay true and sets the flag, so the video gets false.
                    // A video without an H.264 URL does not use up the slot.
                    val autoPlay = videoItem?.h264URL != null && !autoplayHasBeenBoundOnPageYet
                    autoplayHasBeenBoundOnPageYet = autoplayHasBeenBoundOnPageYet || autoPlay

                    // Built as a top-level view (isChildView false), and as a hidden placeholder
                    // if a hide event has already listed the item's id.
                    itemView = createItemView(
                            inflater,
                            view,
                            section,
                            group,
                            item,
                            isFavoriteCover,
                            itemViewFlags,
                            autoPlay,
                            hiddenItemSet.contains(item.id),
                            onClickListener,
                            onHorizontalPageChange,
                            false,
                            sectionViewUsageTracker
                    )
                    val isPhone = FlipboardManager.instance.isPhone
                    // These branches adjust the page view rather than the item view. A caption
                    // switches full bleed off before any other rule applies, and only the first
                    // matching branch runs.
                    if (item.captionItem != null) {
                        view.setFullBleed(false)
                    } else if (itemType == "image"
                            || itemType == "post" && !hasDescription && !hasTitle && item.availableImage != null
                            || itemType == "video") {
                        // Phone only: the item must fit full bleed in its area's size and the area
                        // must allow it without a group header.
                        if (!FlipboardManager.instance.isTablet
                                && ImageItemViewPhone.canFullBleed(item, area.getWidth(isPortrait), area.getHeight(isPortrait)) && fullBleed) {
                            view.setFullBleed(true)
                        }
                    } else if (itemType == "post" || itemType == "promotedAction") {
                        // Posts in numbered sections never make the page full bleed; a post with
                        // 12 or more images in a single-area template counts as a gallery and is
                        // also excluded.
                        if (!section.meta.numbered) {
                            val isGalleryPost = item.getImageCount() >= 12 && group.template.areas.size == 1
                            val hasCaption = item.captionItem != null
                            if (!isGalleryPost && fullBleed
                                    && item.canShowFullBleedImage(area.getWidth(isPortrait), area.getHeight(isPortrait)) && !hasCaption) {
                                view.setFullBleed(true)
                            }
                        }
                    } else if (item.isAlbum()) {
                        val albumItems = item.items
                        // Only a non-empty album that is the sole item of the group gives the page
                        // full margins.
                        if (albumItems != null && albumItems.isNotEmpty() && j == 0 && group.items.size == 1) {
                            view.setFullMargin(true)
                        }
                    } else if (itemType == "audio") {
                        if (!FlipboardManager.instance.isTablet && fullBleed) {
                            view.setFullBleed(true)
                        }
                    } else if (itemType == "section") {
                        view.setFullBleed(isPhone && fullBleed)
                    } else if (itemType == "sectionCover" || item.isMraidAdxFullBleed()) {
                        // Calls setupHeader again with true, which replaces the header set up
                        // before the loop, then switches to a cover header.
                        view.setupHeader(true)
                        view.setFullBleed(fullBleed)
                        view.setCoverHeader()
                    } else if (item.isVideoAd()) {
                        // With a single-item template, the header takes the ad's parsed background
                        // color.
                        if (group.template.numberOfItems == 1) {
                            view.setHeaderBackground(ColorParser.parseColor(item.backgroundColor))
                        }
                        // A VAST video ad alone on the page makes the page full bleed.
                        if (item.vast != null && itemViewFlags.itemsOnPage == 1) {
                            view.setFullBleed(true)
                        }
                    } else if (item.isStoryBoard()) {
                        // Storyboard items always hide the page separator.
                        view.setAlwaysHideSeperator(true)
                    } else if (item.isMraidAd()) {
                        // An MRAID ad alone on the page goes full bleed with a header; when it
                        // shares the page it gets a light background instead (a hidden one is a
                        // placeholder, which has none).
                        if (itemViewFlags.itemsOnPage == 1) {
                            view.setFullBleed(true)
                            view.setupHeader(true)
                        } else {
                            (itemView as? MraidAdItemView)?.lightBackground = true
                        }
                    }
                }

                if (itemView != null) {
                    // A flagged item drops the view just built and shows the flagged layout
                    // instead.
                    if (Section.isFlagged(item)) {
                        itemView = FlaggedItemView(activity, R.layout.flagged_item)
                    }
                    itemView.getView().setOnClickListener(onClickListener)
                    val finalItemView = itemView.getView()
                    // The click handler reads the view's tag when it runs and casts it to
                    // FeedItem, so whatever view ends up here must carry a FeedItem tag by then.
                    itemView.setItemClickListener(0, View.OnClickListener {
                        val item = finalItemView.tag as FeedItem
                        // Prefers the author's section link over the topic link; the title passed
                        // on is null when neither exists.
                        val topicSectionLink = item.authorSectionLink ?: item.topicSectionLink
                        ItemActionLauncher.launch(activity, finalItemView, section, item, "layout",
                                topicSectionLink?.title)
                    })
                    view.addItemView(itemView)
                }
            }
        }

        // Only page 0 gets cover styling. Cover-only sections take precedence, then a profile
        // cover, then a hero section. In each branch setupHeader is called last, after the header
        // flags are set.
        if (i == 0) {
            if (section.isCoverOnly) {
                view.setCoverHeader()
                view.setIsCoverPage(true)
                view.setHeaderOnly(true)
                view.setSeperatorVisible(false)
                view.setupHeader(false)
            } else {
                val showProfileCover = section.shouldShowProfileCover()

                if (showProfileCover) {
                    view.setCoverHeader()
                    view.setIsCoverPage(true)
                    view.setIsProfilePage(true)
                    view.setHeaderProfile(true)
                    view.setSeperatorVisible(false)
                    view.setupHeader(false)
                } else if (section.isHeroSection) {
                    view.setCoverHeader()
                    view.setIsCoverPage(true)
                    view.setHeaderProfileBanner(true)
                    view.setHeaderProfile(true)
                    view.setSeperatorVisible(false)
                    view.setupHeader(false)
                }
            }

        }
        var page: ViewGroup = view

        // Shadows the property: the carousel wrapping applies only to page 0 of a home carousel
        // adapter.
        val isHomeCarousel = isHomeCarousel && i == 0
        if (isHomeCarousel) {
            val headerHeight = activity.resources.getDimensionPixelOffset(R.dimen.home_carousel_header_height)
            val headerBottomMargin = activity.resources.getDimensionPixelOffset(R.dimen.home_carousel_header_bottom_margin)
            val frameLayout = FrameLayout(activity)
            // The top padding is the bottom-nav title bar height alone when bottom navigation is
            // on; otherwise it is the title bar height plus the header height and its bottom
            // margin, e.g. 56 + 100 + 8 = 164 px.
            frameLayout.setPadding(0, if (BottomNavFlag.isBottomNavEnabled)
                ViewUtil.getActivity(frameLayout).resources.getDimensionPixelSize(R.dimen.home_carousel_title_bar_height_for_bottom_nav_ui)
            else
                ViewUtil.getActivity(frameLayout).resources.getDimensionPixelSize(R.dimen.home_carousel_title_bar_height) + (headerHeight + headerBottomMargin), 0, 0)

            frameLayout.addView(view)
            page = frameLayout
        } else {
            // Only unwrapped pages take a toolbar from toolbarPool; a wrapped carousel page gets
            // none, which destroyItem relies on.
            view.bindToolbar(mastheadClickListener, onMenuItemClickListener, showCoverToolbar, showHeader, toolbarPool)
        }
        // Runs after all item views are added and the header, full bleed and cover settings are
        // final.
        view.finishLayout()
        (container as FlipView).addPage(page, !isHomeCarousel)
        return page
    }

    /**
     * A wrapped carousel page is a FrameLayout, not a SectionGroupView, so it skips toolbar
     * recycling; it never had a toolbar bound.
     */
    override fun destroyItem(container: ViewGroup, i: Int, oldPage: Any) {
        container.removeView(oldPage as ViewGroup)
        if (oldPage is SectionGroupView) {
            val headerView = oldPage.headerView
            val toolbar = headerView?.toolbar
            // The toolbar is first removed from the header. It goes back to the pool only if it
            // has no parent left; otherwise it is reported and not pooled, so a pooled toolbar has
            // no parent when it is taken out again.
            if (headerView != null && toolbar != null) {
                headerView.removeView(toolbar)
                if (toolbar.parent == null) {
                    toolbarPool.release(toolbar)
                } else {
                    ErrorReporter.report(IllegalStateException("Toolbar still had a parent"),
                            "Parent was a " + toolbar.parent?.javaClass)
                }

            }
        }
    }

    /**
     * Identity check, because instantiateItem returns the page view itself as the key.
     */
    override fun isViewFromObject(view: View, o: Any): Boolean {
        return view === o
    }

    /**
     * The subscription to the user's event bus is tied to the activity lifecycle. Each HideMessage
     * with a non-null target id adds that id, ids are never removed, and the set is read only when
     * a page is built.
     */
    init {
        val sectionUserBus = FlipboardManager.instance.user.eventBus
        ViewUtil.bindToLifecycle(sectionUserBus.events(), activity).subscribe { message ->
            if (message is User.HideMessage) {
                val id = message.target.id
                if (id != null) {
                    hiddenItemSet.add(id)
                }
            }
        }
        this.showCoverToolbar = showCoverToolbar
        this.showHeader = showHeader
    }

    companion object {
        /**
         * Returns the view for one item by taking the first matching case in a fixed order, so the
         * order decides ties. A hidden item beats every type, a storyboard comes before a
         * round-up, and a non-YouTube video with a customizer URL is built before an H.264 video,
         * which comes before the generic image or video view. Round-ups, activity items and
         * magazine native ads call this recursively with isChildView true. A case that yields null
         * falls through to a flagged view, and every non-null result gets a background selector.
         */
        fun createItemView(inflater: LayoutInflater, parent: ViewGroup?, section: Section, group: Group?, item: FeedItem,
                           isFavoriteCover: Boolean, itemViewFlags: ItemViewFlags, allowAutoPlay: Boolean, isHidden: Boolean,
                           onClickListener: View.OnClickListener, onHorizontalPageChange: () -> Unit = {},
                           isChildView: Boolean, sectionViewUsageTracker: SectionUsageTracker?): AdItem {
            val isPortrait = FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            // Same orientation test as in instantiateItem, but it is blocked by hasOpaqueHeader
            // rather than by a group header.
            val isFullBleed = (isPortrait && itemViewFlags.area.fullBleedPortrait || !isPortrait && itemViewFlags.area.fullBleedLandscape)
                    && !itemViewFlags.hasOpaqueHeader
            // Compares the area's on-screen aspect ratio with 1.25. Example on a 1080×1920
            // portrait screen: a full-width area of height 0.5 gives 1080/960 = 1.125 (not
            // landscape), and one of height 0.4 gives 1080/768 ≈ 1.41 (landscape).
            val isLandscapeArea = DimensionUtils.getScreenWidth() * itemViewFlags.area.getWidth(isPortrait) /
                    (DimensionUtils.getScreenHeight() * itemViewFlags.area.getHeight(isPortrait)) > 1.25

            val viewHolder: AdItem? = when {
                // Reuses the flagged layout but swaps its text for the hidden-item message.
                isHidden -> {
                    val flaggedView = FlaggedItemView(inflater.context, R.layout.flagged_item)
                    val removedText = flaggedView.getView().findViewById<View>(R.id.removed_text) as FLTextIntf
                    removedText.setText(inflater.context.resources.getString(R.string.hidden_item_text_hidden))
                    flaggedView
                }
                item.isStoryBoard() -> {
                    val storyboard = StoryboardItemView(inflater.context)
                    storyboard.setSectionViewUsageTracker(sectionViewUsageTracker)
                    storyboard.setViewFlags(itemViewFlags)
                    storyboard.onClickListener = onClickListener
                    storyboard.onHorizontalPageChange = onHorizontalPageChange
                    storyboard
                }
                // Only on a phone, for the single item of its group, and never inside another
                // wrapper. The child is built with isChildView true, so the same item then falls
                // through to its own type; it also gets no autoplay and is bound to the section
                // here.
                FlipboardManager.instance.isPhone && group?.items?.size == 1 && !isChildView && item.isRoundUp -> {
                    val roundUp = RoundUpItemView(inflater.context)
                    roundUp.sectionViewUsageTracker = sectionViewUsageTracker
                    roundUp.tag = item
                    val childViewHolder = createItemView(inflater, roundUp, section, group, item, isFavoriteCover, itemViewFlags,
                            false, false, onClickListener, onHorizontalPageChange, true, sectionViewUsageTracker)
                    roundUp.setChildView(childViewHolder)
                    val childView = childViewHolder.getView()
                    childViewHolder.bind(section, item)
                    childView.setOnClickListener(onClickListener)
                    childView.tag = item
                    roundUp
                }
                item.isStatus() -> inflater.inflate(R.layout.item_status, parent, false) as StatusItemView
                item.isVideo() && item.videoService != "youtube" && item.getCustomizerVideoUrl() != null ->
                    CustomVideoItemView(inflater.context)
                // Reached only by videos without a customizer URL, or by YouTube videos.
                item.isVideo() && item.h264URL != null -> {
                    val videoView = VideoItemView(inflater.context)
                    videoView.setSectionViewUsageTracker(sectionViewUsageTracker)
                    videoView.setAllowAutoPlay(allowAutoPlay)
                    videoView.tag = item
                    videoView
                }
                // Videos still here have no H.264 URL. The tablet layout only tags its attribution
                // view; the phone layout also gets the inverted and full-bleed hints.
                item.isImage() || item.isVideo() -> {
                    if (FlipboardManager.instance.isTablet) {
                        val tablet = inflater.inflate(R.layout.item_image_tablet, parent, false) as ImageItemViewTablet
                        tablet.findViewById<View>(R.id.attribution).tag = item
                        tablet
                    } else {
                        val phone = inflater.inflate(R.layout.item_image_phone, parent, false) as ImageItemViewPhone
                        phone.setInverted(itemViewFlags.inverted)
                        phone.setIsFullBleed(ImageItemViewPhone.canFullBleed(item, itemViewFlags.area.getWidth(isPortrait),
                                itemViewFlags.area.getHeight(isPortrait)) && isFullBleed)
                        phone
                    }
                }
                item.isPost() || item.isPromotedAction() -> {
                    // A favorite cover on a phone opens the section menu from its overflow icon.
                    if (FlipboardManager.instance.isPhone && isFavoriteCover) {
                        val coverPhone = PostItemCoverPhone(inflater.context)
                        coverPhone.setAllowAutoPlay(allowAutoPlay)
                        coverPhone.overflowIconView.setOnClickListener {
                            showSectionMenu(ViewUtil.getActivity(coverPhone), coverPhone.overflowIconView, section,
                                    UsageEvent.MethodEventData.overflow_menu)
                        }
                        coverPhone.getView().tag = item
                        coverPhone
                    } else if (section.meta.numbered) {
                        val enumerated = inflater.inflate(R.layout.item_post_enumerated, parent, false) as PostItemEnumeratedView
                        // The shown number is the item's position in the section, e.g. 12 for the
                        // third item of a group whose pageNumber is 10.
                        enumerated.setNumber(itemViewFlags.positionInSection)
                        enumerated.getView().tag = item
                        enumerated
                    } else {
                        // The item at position 1 of a hero section is never forced full bleed.
                        val isHeroItem = section.isHeroSection && itemViewFlags.positionInSection == 1
                        val mustFullBleed = isFullBleed && item.canShowFullBleedImage(itemViewFlags.area.getWidth(isPortrait),
                                itemViewFlags.area.getHeight(isPortrait)) && !isHeroItem
                        val postView: AdItem
                        if (FlipboardManager.instance.isPhone) {
                            val phone = PostItemPhone(inflater.context)
                            phone.setAllowAutoPlay(allowAutoPlay)
                            val isGalleryPost = item.getImageCount() >= 12 && itemViewFlags.itemsOnPage == 1
                            // Example: a full-width area at y 0 on a page with 2 items gives
                            // false, while the same area with 1 or 3 items gives true, unless the
                            // item is the hero item.
                            phone.setCanFullBleed(itemViewFlags.area.getY(isPortrait) == 0.0f
                                    && itemViewFlags.area.getWidth(isPortrait) == 1.0f && !isHeroItem
                                    && (itemViewFlags.itemsOnPage == 1 || itemViewFlags.itemsOnPage >= 3))
                            // A gallery post, with 12 or more images and alone on the page, is
                            // never forced full bleed.
                            if (!isGalleryPost && mustFullBleed) {
                                phone.setMustFullBleed(true)
                            }
                            phone.setIsGalleryPost(isGalleryPost)
                            postView = phone
                        } else {
                            val tablet = PostItemTablet(inflater.context)
                            tablet.mustFullBleed = mustFullBleed
                            tablet.setOneUp(itemViewFlags.itemsOnPage == 1)
                            postView = tablet
                        }
                        postView.getView().tag = item
                        postView
                    }
                }
                item.isAlbum() -> {
                    val albumItems = item.items
                    // An album with null or no items yields null, so it ends up as a flagged view.
                    if (albumItems != null && albumItems.isNotEmpty()) {
                        val album = inflater.inflate(R.layout.item_album, parent, false) as AlbumItemView
                        album.findViewById<View>(R.id.attribution).tag = item
                        album
                    } else {
                        null
                    }
                }
                item.isAudio() -> {
                    val audioView = if (isLandscapeArea) {
                        inflater.inflate(R.layout.audio_item_land, parent, false) as AudioView
                    } else {
                        inflater.inflate(R.layout.audio_item_core, parent, false) as AudioView
                    }
                    audioView.setFlippingUI(isFullBleed)
                    audioView.tag = item
                    audioView
                }
                item.isType("list") -> inflater.inflate(R.layout.item_list_tablet, parent, false) as ListItemView
                // Package-type sections are checked before the generic section link below.
                item.isSection() && item.section?.feedType == Section.FEED_TYPE_PACKAGE -> {
                    val packageLink = PackageLinkItemView(inflater.context)
                    packageLink.setIsFullBleed(isFullBleed)
                    packageLink.getView().tag = item
                    packageLink
                }
                item.isSection() -> {
                    val sectionLink = if (isLandscapeArea) {
                        inflater.inflate(R.layout.section_link_item_land, parent, false) as SectionLinkItemView
                    } else {
                        inflater.inflate(R.layout.section_link_item_core, parent, false) as SectionLinkItemView
                    }
                    sectionLink.setIsFullBleed(isFullBleed)
                    sectionLink.getView().tag = item
                    sectionLink
                }
                item.isSectionCover() -> {
                    val cover = inflater.inflate(R.layout.section_cover, parent, false) as SectionCover
                    cover.getView().tag = item
                    cover
                }
                item.isActivityItem() -> {
                    val activityView = inflater.inflate(R.layout.item_activity, parent, false) as ActivityItemView
                    // Marks the shared flags opaque before building the child, so the child is not
                    // full bleed and the caller's flags stay changed afterwards. The item must
                    // refer to another item; the child gets no autoplay.
                    itemViewFlags.hasOpaqueHeader = true
                    val childViewHolder = createItemView(inflater, activityView, section, group, item.refersTo!!, isFavoriteCover,
                            itemViewFlags, false, false, onClickListener, onHorizontalPageChange, true, sectionViewUsageTracker)
                    activityView.setChildView(childViewHolder)
                    activityView.getView().tag = item.refersTo
                    childViewHolder.getView().tag = item.refersTo
                    activityView
                }
                item.isNativeAd() -> {
                    // Every native ad that is not a magazine sub-type, including one with no flint
                    // ad, uses ConstructedNativeAdItem; only magazines wrap a child item view.
                    if (item.getFlintAd()?.sub_type != "magazine") {
                        ConstructedNativeAdItem(inflater.context, item.dfpUnifiedNativeAd != null)
                    } else {
                        val nativeAdView = inflater.inflate(R.layout.item_native_ad, parent, false) as NativeAdItemView
                        // The magazine child keeps the caller's autoplay permission. Its click
                        // listener and tags are set only when the ad has no Facebook native ad.
                        itemViewFlags.hasOpaqueHeader = true
                        val childViewHolder = createItemView(inflater, nativeAdView, section, group, item.refersTo!!, isFavoriteCover,
                                itemViewFlags, allowAutoPlay, false, onClickListener, onHorizontalPageChange, true, sectionViewUsageTracker)
                        val childView = childViewHolder.getView()
                        if (item.facebookNativeAd == null) {
                            childView.setOnClickListener(onClickListener)
                            childView.tag = item.refersTo
                            nativeAdView.tag = item.refersTo
                        }
                        nativeAdView.setChildView(childViewHolder)
                        nativeAdView
                    }
                }
                item.isMraidAd() -> {
                    // The view comes from the item's ad holder and is detached from any earlier
                    // parent first, because Android refuses to add a view that already has a
                    // parent.
                    val mraidView = item.adHolder?.view!! as MraidAdItemView
                    (mraidView.getView().parent as? ViewGroup)?.removeView(mraidView.getView())
                    mraidView
                }
                item.isMraidAdx() -> {
                    val mraidView = item.adHolder?.view!! as DfpAdItemView
                    (mraidView.getView().parent as? ViewGroup)?.removeView(mraidView.getView())
                    mraidView
                }
                item.isRateMe() -> inflater.inflate(R.layout.item_rate_me, parent, false) as RateMeItemView
                item.isVideoAd() -> {
                    val videoAdView = inflater.inflate(R.layout.item_video_ad, parent, false) as VideoAdItemView
                    // A video ad that shares its page is blended.
                    if (itemViewFlags.itemsOnPage > 1) {
                        videoAdView.setBlend(true)
                    }
                    videoAdView
                }
                item.type == "follow_discovery" -> {
                    val followDiscovery = inflater.inflate(R.layout.item_follow_discovery_list, parent, false) as FollowDiscoveryListView
                    followDiscovery.setSectionViewUsageTracker(sectionViewUsageTracker)
                    followDiscovery
                }
                else -> null
            }

            // The background follows the inverted hint; the flagged fallback below gets no
            // selector.
            if (viewHolder != null) {
                if (itemViewFlags.inverted) {
                    viewHolder.getView().setBackgroundResource(R.drawable.rich_item_white_selector)
                } else {
                    viewHolder.getView().setBackgroundResource(R.drawable.rich_item_grey_selector)
                }
                return viewHolder
            }
            return FlaggedItemView(inflater.context, R.layout.flagged_item)
        }
    }
}
