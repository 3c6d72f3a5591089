/*
 * Wraps one item from a server feed with client-side state for ads, caption text, likes, shares
 * and the social commentary shown on the item. Most getters choose among the item's own images,
 * inline items, album children and the items that refer to it, and the first non-comment referring
 * item serves as the primary item. Changes to commentary run on the main thread and then reach
 * observers, which the item holds only through weak references. Cached values such as the stripped
 * title, plain text and the Flipboard like target are each computed once and are never recomputed
 * afterwards.
 */
package flipboard.model

import android.text.TextUtils
import com.facebook.ads.NativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAd
import flipboard.activities.ActivityConstants
import flipboard.model.utils.ConversionHelper
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.NetworkStats
import flipboard.service.Section
import flipboard.service.User
import flipboard.social.SocialStats
import flipboard.toolbox.Codec
import flipboard.toolbox.DimensionUtils
import flipboard.toolbox.RefProperty
import flipboard.toolbox.RxUtil
import java.lang.ref.WeakReference
import kotlin.math.abs

class FeedItem : ItemFromServer {

    @Transient
    var adHolder: FLAdManager.PlacedAd? = null
    @Transient
    var dfpUnifiedNativeAd: UnifiedNativeAd? = null
    @Transient
    var facebookNativeAd: NativeAd? = null

    @delegate:Transient
    val itemForFlipboardLike: FeedItem? by lazy {
        val primaryItem = primaryItem
        if (primaryItem.canLike && "flipboard" == primaryItem.service && !primaryItem.flipboardSocialActivityId.isNullOrBlank()) {
            primaryItem
        } else if (this.canLike && !this.flipboardSocialActivityId.isNullOrBlank()) {
            this
        } else {
            null
        }

    }

    @Transient
    var parentGroup: FeedItem? = null

    @Transient
    var hideAvatar: Boolean = false

    /**
     * Cache filled by getStrippedExcerptText; once it is set, excerptText is cleared.
     */
    private var strippedExcerptText: String? = null

    @delegate:Transient
    val strippedTitle: String? by lazy {
        this.title?.let { Codec.stripHTML(it) }
    }

    @delegate:Transient
    val plainText: String? by lazy {
        this.text?.let { Codec.stripHTML(it) }
    }

    @Transient
    var hideCaptionInAttribution: Boolean = false

    constructor()

    constructor(link: FeedSectionLink) : super() {
        this.service = link.service
        this.authorUsername = link.username
        this.userid = link.userID
        this.authorDisplayName = link.title
        this.sourceURL = link.sourceURL
        this.authorImage = Image(link.imageURL, null, null, null, null, null)
    }

    constructor(type: String) : super() {
        this.type = type
    }

    /**
     * On the first call it strips HTML from excerptText, turns newlines and tabs into spaces
     * within the first 80 characters, stores the result and clears excerptText. It then calls
     * itself once, and that call returns the stored value. Synchronized so two threads cannot both
     * convert and clear the excerpt.
     */
    @Synchronized fun getStrippedExcerptText(): String? {
        var strippedText = strippedExcerptText
        if (strippedText == null) {
            val excerpt = excerptText
            if (excerpt != null) {
                strippedText = Codec.stripHTML(excerpt)
                this.strippedExcerptText = stripInitialIndentsAndNewlines(strippedText)
                this.excerptText = null
                strippedText = getStrippedExcerptText()
            }
        }
        return strippedText
    }

    fun setStrippedExcerptText(strippedExcerptText: String?) {
        this.strippedExcerptText = strippedExcerptText
    }

    @Transient
    private var activityExpires: Long = 0

    @delegate:Transient
    var commentary: CommentaryResult.Item by RefProperty { CommentaryResult.Item() }
    @delegate:Transient
    private var commentaryChangedObservers: MutableList<WeakReference<CommentaryChangedObserver>> by RefProperty { mutableListOf() }

    interface CommentaryChangedObserver {
        fun onCommentaryChanged(item: FeedItem)
    }

    /** @see ItemFromServer.canLike */
    val isLiked: Boolean
        get() {
            // The account is looked up by socialServiceName, so Flipboard-hosted social items
            // check the Flipboard account and not the content service's account.
            val account = FlipboardManager.instance.user.getAccount(this.socialServiceName())
            if (account != null) {
                return SocialStats.hasLikeFrom(commentary, account)
            }
            return false
        }

    /**
     * Adds or removes one like by the current account and keeps likeCount and the global likeCount
     * in step. Nothing changes and no notification is sent when the requested state already holds
     * or the user has no account for the service.
     */
    fun setLiked(liked: Boolean) {
        val account = FlipboardManager.instance.user.getAccount(this.socialServiceName())
        if (account != null) {
            var changed = false
            val commentary = commentary

            if (liked != SocialStats.hasLikeFrom(commentary, account)) {
                changed = true
                if (!liked) {
                    // Only the first like belonging to the account is removed; the break stops the
                    // loop after that entry.
                    val iterator = commentary.commentary.iterator()
                    while (iterator.hasNext()) {
                        val activity = iterator.next()
                        if ("like" == activity.type && account.belongsTo(activity.service, activity.userid)) {
                            iterator.remove()
                            commentary.likeCount--
                            if (commentary.global != null) {
                                commentary.global.likeCount--
                            }
                            break
                        }
                    }
                } else {
                    val accountActivity = ConversionHelper.accountToCommentary("like", null, account)
                    // The new like goes to the front of the list, so it appears before older
                    // activity.
                    commentary.commentary.add(0, accountActivity)
                    commentary.likeCount++
                    if (commentary.global != null) {
                        commentary.global.likeCount++
                    }
                }
            }
            if (changed) {
                // Observers are notified on the main thread because listeners usually update
                // views.
                FlipboardManager.instance.runOnMainThread { notifyCommentaryChanged() }
            }
        }
    }

    /**
     * Finds the original item for this possible curated item.  Returns this item if it is original.
     *
     * @return The original item for this curated item.
     */
    fun findOriginal(): FeedItem {
        // Recurses to the deepest original and prefers the original chain over originalFlip. For
        // A.original = B and B.originalFlip = C, the result is C.
        val orig = this.original?.findOriginal() ?: this.originalFlip?.findOriginal()
        return orig ?: this
    }

    fun findAdditionalUsage(): Map<String, Any>? {
        var item = this
        // Walks from this item through its parentGroup chain and returns the first additionalUsage
        // found, or null once the chain ends.
        while (true) {
            item.additionalUsage?.let { return it }
            item = item.parentGroup ?: return null
        }
    }

    /** Retrieves the ad object attached to this item container */
    fun getFlintAd(): Ad? {
        return adHolder?.ad
    }

    fun getMinDfpAdWidth(): Int {
        // minOfOrNull gives null for an empty list as well as for a missing one, so both fall back
        // to a width of 300. The height getters fall back to 250 in the same way.
        return getDfp_ad_sizes()?.minOfOrNull { it.width } ?: 300
    }

    fun getMaxDfpAdWidth(): Int {
        return getDfp_ad_sizes()?.maxOfOrNull { it.width } ?: 300
    }

    fun getMinDfpAdHeight(): Int {
        return getDfp_ad_sizes()?.minOfOrNull { it.height } ?: 250
    }

    fun getMaxDfpAdHeight(): Int {
        return getDfp_ad_sizes()?.maxOfOrNull { it.height } ?: 250
    }

    val isLikeSubtype: Boolean
        get() = "like" == subtype

    fun isMultiPage(): Boolean {
        // The span counts as multi-page only when it is present and positive; getMultiPageSpan
        // reports -1 when it is absent.
        val span = customizer?.customizations?.itemRenderHints?.multipageSpan
        return span != null && span > 0
    }

    fun canShowOnCover(): Boolean {
        return (inlineImage != null && inlineImage!!.canShowOnCover()) ||
                (albumArtImage != null && albumArtImage!!.canShowOnCover()) ||
                (image != null && image!!.canShowOnCover())
    }

    /**
     * Takes this item and its inline image items in order, uses each one's availableImage, drops
     * missing images and images marked noCrop, then keeps the first max. With max = 2 and three
     * croppable images, the third is left out.
     */
    fun getCroppableImages(max: Int): List<Image> {
        val inlineImages = inlineItems?.filter { it.isImage() }.orEmpty()

        val images = (listOf(this) + inlineImages)
            .mapNotNull { item -> item.availableImage }
            .filter { image -> !image.noCrop() }

        return images.take(max)
    }


    fun getAudioItem(audioUrl: String?): FeedItem? {
        if (audioUrl == null) {
            return null
        }

        // Checks this item first and then its inline items; the first audio item whose audioURL
        // matches is returned.
        if (isAudio() && audioUrl == audioURL) {
            return this
        }

        inlineItems?.let {
            inlineItems ->
            for (item in inlineItems) {
                if (item.isAudio() && audioUrl == item.audioURL) {
                    return item
                }
            }
        }
        return null

    }

    fun getBestUrl(maxWidth: Int, maxHeight: Int): String? {
        val image = this.availableImage ?: return null
        var url: String? = null
        val largeUrl = image.largeURL
        // When GIF animation is on in preferences and the large URL's file type contains "gif",
        // the large URL is used so the animation keeps playing; otherwise the best-fit size for
        // the bounds is used.
        if (largeUrl != null && FlipboardManager.instance.sharedPreferences.getBoolean("animate_gifs", ActivityConstants.animateGifsDefault)) {
            val mimeType = Codec.fileType(null, Codec.fileNameFromUrl(largeUrl))
            if (mimeType != null && mimeType.contains("gif")) {
                url = largeUrl
            }
        }
        if (url == null) {
            url = image.getBestFitUrl(maxWidth, maxHeight)
        }
        return url
    }

    val idString: String?
        get() = if (id == null) null else id.toString()

    val itemActivityId: String?
        get() {
            // For Flipboard-hosted social items the Flipboard social id names the activity;
            // otherwise the item id does.
            val serviceName = socialServiceName()
            return if (serviceName != null && serviceName == "flipboard" && flipboardSocialId != null) {
                flipboardSocialId
            } else {
                id
            }
        }

    val largestUrl: String?
        get() = getBestUrl(Int.MAX_VALUE, Int.MAX_VALUE)

    /**
     * Counts the same croppable images as getCroppableImages but with no cap: this item's image,
     * if it can be cropped, plus each inline image item whose image can be cropped.
     */
    fun getImageCount(): Int {
        var count = 0
        if (availableImage != null && !(availableImage!!.noCrop())) {
            count = 1
        }
        if (inlineItems != null) {
            count += inlineItems!!.count { item ->
                (item.isImage() && (item.availableImage?.noCrop() == false))
            }
        }
        return count
    }


    /**
     * Priority: the poster image for videos, then the first child URL for albums, then the medium
     * URL of the inline, album-art and main images, then their large URLs, then their small URLs.
     */
    fun getImageUrl(): String? {
        var url: String? = null
        if (isVideo() && posterImage != null) {
            url = posterImage!!.getImage()
        } else {
            if (isAlbum() && items != null) {
                val albumUrl = items!!.map { it.getImageUrl() }.firstOrNull { it != null }
                if (albumUrl != null) {
                    return albumUrl
                }
            }
            if (url == null && inlineImage != null) {
                url = inlineImage!!.mediumURL
            }
            if (url == null && albumArtImage != null) {
                url = albumArtImage!!.mediumURL
            }
            if (url == null && image != null) {
                url = image!!.mediumURL
            }
            if (url == null && inlineImage != null) {
                url = inlineImage!!.largeURL
            }
            if (url == null && albumArtImage != null) {
                url = albumArtImage!!.largeURL
            }
            if (url == null && image != null) {
                url = image!!.largeURL
            }
            if (url == null && inlineImage != null) {
                url = inlineImage!!.smallURL
            }
            if (url == null && albumArtImage != null) {
                url = albumArtImage!!.smallURL
            }
            if (url == null && image != null) {
                url = image!!.smallURL
            }
            return url
        }
        return url
    }

    fun setActivity(activity: CommentaryResult.Item?, activityExpires: Long) {
        if (activity != null) {
            // Work runs on the main thread so commentary is only replaced there. hasChanged is
            // checked before the merge, so observers hear only about real differences.
            FlipboardManager.instance.postOnMainThread(Runnable {
                this.activityExpires = activityExpires
                val commentaryChanged = commentary.hasChanged(activity)
                commentary = commentary.withActivity(activity)
                if (commentaryChanged) {
                    notifyCommentaryChanged()
                }
            })
        }
    }

    fun setNewCommentary(commentary: CommentaryResult.Item?) {
        setNewCommentary(commentary, true)
    }

    /**
     * With reset the incoming commentary replaces the current one. Without reset its entries are
     * appended as a further page, and the paging key that matches the first entry's type is copied
     * over. Both paths run only when both commentary lists exist, but observers are notified
     * either way.
     */
    fun setNewCommentary(commentary: CommentaryResult.Item?, reset: Boolean) {
        if (commentary != null) {
            FlipboardManager.instance.postOnMainThread(Runnable {
                this.commentary.commentary?.let {
                    commentary.commentary?.let {
                        if (reset) {
                            // keep the existing facepiles if the new commentary brings none
                            if (!commentary.commentary.any { it.isFacepile }) {
                                // Existing facepile entries are carried into the new list when it
                                // has none, so a reset does not drop them.
                                this.commentary.commentary.filter { it.isFacepile }.forEach { commentary.commentary.add(it) }
                            }

                            this.commentary = commentary
                        } else {
                            this.commentary.commentary.addAll(commentary.commentary)

                            // An empty page yields the empty type, which matches no branch, so no
                            // paging key is updated.
                            val firstType = if (commentary.commentary.isEmpty()) "" else commentary.commentary[0].type
                            when (firstType) {
                                "like" -> this.commentary.likesPageKey = commentary.likesPageKey
                                "share" -> this.commentary.sharesPageKey = commentary.sharesPageKey
                                "comment" -> this.commentary.commentsPageKey = commentary.commentsPageKey
                            }
                        }
                    }
                }
                notifyCommentaryChanged()
            })
        }
    }

    fun canFetchActivity(): Boolean {
        return NetworkStats.activityItemTypes.contains(type) && canFetchCommentary
    }

    fun shouldFetchActivity(now: Long): Boolean {
        // activityExpires starts at 0, so any non-negative time means the activity is due until
        // setActivity stores a later expiry.
        return activityExpires <= now
    }

    fun setShared() {
        FlipboardManager.instance.postOnMainThread(Runnable {
            // This uses the item's service and not socialServiceName. An existing share by the
            // account is not added again, but observers are still notified.
            val account = FlipboardManager.instance.user.getAccount(service)
            if (account != null) {
                val activity = commentary
                if (!SocialStats.hasShareFrom(activity, account)) {
                    val shareActivity = ConversionHelper.accountToCommentary("share", null, account)
                    activity.commentary.add(0, shareActivity)
                    activity.shareCount++
                }
                notifyCommentaryChanged()
            }
        })
    }

    fun hasAnyActivity(): Boolean {
        // True if this item or any cross-post, checked recursively from the last one backward, has
        // any activity.
        return commentary.anyActivity() || (crossPosts?.asReversed()?.any { it.hasAnyActivity() } ?: false)
    }


    /**
     * Determines whether the available image is large enough, and of a fitting aspect ratio,
     * to be shown full-bleed in the given share of the screen.
     */
    fun canShowFullBleedImage(maxSquareWidth: Float, maxSquareHeight: Float): Boolean {
        val image = availableImage ?: return false

        // Items with a positive nsfw value are never shown full-bleed.
        if (nsfw > 0) {
            return false
        }

        val density = FlipboardManager.instance.resources.displayMetrics.density
        // Screen size times the given fraction, divided by density. On a 1080x1920 screen at
        // density 3 with fractions 1 and 1, the bounds are 360 by 640 and their ratio is 0.5625.
        // The image then needs an original size of at least 360 by 640, must allow full bleed, and
        // its aspectRatio() must lie within 0.5 of 0.5625.
        val pixelMaxWidth = (maxSquareWidth * DimensionUtils.getScreenWidth() / density)
        val pixelMaxHeight = (maxSquareHeight * DimensionUtils.getScreenHeight() / density)

        return !(image.original_width < pixelMaxWidth ||
                image.original_height < pixelMaxHeight ||
                !image.canShowFullBleed() ||
                !(abs(image.aspectRatio() - pixelMaxWidth / pixelMaxHeight) < 0.5))
    }

    /**
     * Get the item to use as a caption given for an image.
     *
     * @return The item the title of which is the caption for this item's image.
     */
    val captionItem: FeedItem?
        get() {
            val primary = primaryItem
            val description = primary.plainText

            // The primary item is a caption source only when it is a different item with non-empty
            // plain text that RxUtil.isDifferent reports as differing from this title.
            if (primary !== this && !TextUtils.isEmpty(description) && RxUtil.isDifferent(title, description)) {
                return primary
            }
            return null
        }

    /**
     * Get the actual text from the caption item.
     *
     * @return The caption for this item as a String.
     */
    val captionText: String?
        get() {
            // Order: retweet text gives no caption; a retweet-style flip of a Twitter item uses
            // this item's own text; next comes the last referring item's text when it is
            // non-empty, not retweet text and differs from the title; last comes the caption
            // item's text.
            if (primaryItem.isRetweetText) {
                return null
            }
            val isRetweetFlip = primaryItem.isAttributionTweet && !primaryItem.isRetweetText && primaryItem.findOriginal() != primaryItem
            val curator = referredByItems?.lastOrNull()
            return if (isRetweetFlip) {
                plainText
            } else if (curator != null && curator.plainText?.isNotEmpty() == true && !curator.isRetweetText && RxUtil.isDifferent(title, curator.plainText)) {
                curator.plainText
            } else captionItem?.plainText
        }

    /**
     * Both attribution checks need the primary item to have an original different from itself. A
     * Flipboard-service primary item gives double-chin attribution, and any other service gives
     * retweet attribution, so at most one of the two is true.
     */
    fun hasDoubleChinAttribution(): Boolean {
        val primary = primaryItem
        val originalSectionItem = primary.findOriginal()
        val isInternalFlip = primary.service != null && (primary.service == "flipboard")
        return originalSectionItem !== primary && isInternalFlip
    }

    fun hasRetweetAttribution(): Boolean {
        val primary = primaryItem
        val originalSectionItem = primary.findOriginal()
        val isInternalFlip = primary.service != null && (primary.service == "flipboard")
        return originalSectionItem !== primary && !isInternalFlip
    }

    fun hasSocialContext(): Boolean {
        return isStatus() || (referredByItems != null && referredByItems!!.isNotEmpty())
    }

    fun hasItemActionBarAttribution(): Boolean {
        return referredByItems?.any { it.authorDisplayName != null } ?: false
    }

    /**
     * Get the service name to use to fetch social information
     */
    fun socialServiceName(): String? {
        // socialId falls back to id only when flipboardSocialId is null, so this returns
        // "flipboard" whenever flipboardSocialId is set.
        return if (socialId != null && flipboardSocialId != null && socialId == flipboardSocialId) {
            "flipboard"
        } else {
            service
        }
    }

    val activityId: String
        get() {
            val socialId: String
            if (isSection() && section != null && section.socialId != null) {
                socialId = section.socialId
            } else {
                val serviceName = socialServiceName()
                socialId = if (serviceName != null && serviceName == "flipboard" && flipboardSocialId != null) {
                    flipboardSocialId
                } else {
                    id!!
                }
            }
            return socialId
        }

    val adMetricValues: AdMetricValues?
        get() = metricValues ?: getFlintAd()?.metric_values

    override fun hashCode(): Int {
        // Built from the id and the inherited hashCode property so that it agrees with equals,
        // which compares the same two values.
        return (id?.hashCode() ?: 0) * 31 + hashCode.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return other === this || other is FeedItem && (other.id == id) && (this.hashCode == other.hashCode)
    }

    fun hasReason(): Boolean {
        val links = reason?.sectionLinks
        return links != null && links.isNotEmpty()
    }

    /**
     * Returns true if the user's id is set and equals the userid of this item's primary item.
     */
    fun isAuthor(currentUser: User): Boolean {
        val primaryItemUserId = primaryItem.userid
        // A missing uid or the uid "0" never counts as the author.
        return currentUser.uid != null && "0" != currentUser.uid && currentUser.uid == primaryItemUserId
    }

    fun getCustomizerVideoUrl(): String? {
        return customizer?.url
    }

    /** The credit line of the image this item shows, if the image has one. */
    fun getImageAttribution(): String? {
        return availableImage?.attribution
    }

    val availableImage: Image?
        get() = when {
            // Priority follows getImageUrl: a valid video poster, then the first valid album child
            // image, then the inline, album-art and main images, each only when isValid() holds.
            isVideo() && posterImage?.isValid() == true -> posterImage
            // For albums this picks the first valid image among the children's available images.
            isAlbum() && items?.mapNotNull { it.availableImage }?.firstOrNull { it.isValid() } != null -> items?.mapNotNull { it.availableImage }?.firstOrNull { it.isValid() }
            inlineImage?.isValid() == true -> inlineImage
            albumArtImage?.isValid() == true -> albumArtImage
            image?.isValid() == true -> image
            else -> null
        }

    /**
     * Returns the first inline video item that has an H.264 URL, if there is one.
     *
     * @return first inline video item with an H.264 URL, or null
     */
    fun getInlineH264VideoItem(): FeedItem? {
        if (inlineItems == null) {
            return null
        }
        return inlineItems!!.firstOrNull { it.isVideo() && it.h264URL != null }
    }



    /**
     * Returns the first inline video item that has an H.264 URL or is a YouTube video with a source URL.
     *
     * @return first matching inline video item, or null
     */
    fun getInlineH264OrYoutubeVideoItem(): FeedItem? {
        if (inlineItems == null) {
            return null
        }
        // YouTube videos qualify without an H.264 URL if their source domain is exactly
        // "youtube.com" and they have a source URL.
        return inlineItems!!.firstOrNull { it.isVideo() && (it.h264URL != null || ("youtube.com" == it.sourceDomain && it.sourceURL != null)) }
    }

    private fun getSectionLink(type: String): FeedSectionLink? {
        // Returns the first section link of the type, so duplicate links after it are ignored.
        return sectionLinks?.firstOrNull { it.isType(type) }
    }

    val detailSectionLink: FeedSectionLink?
        get() = getSectionLink("link")

    val topicSectionLink: FeedSectionLink?
        get() = getSectionLink("topic")

    val authorSectionLink: FeedSectionLink?
        get() = getSectionLink("author")

    val magazineSectionLink: FeedSectionLink?
        get() = getSectionLink("magazine")

    val communitySectionLink: FeedSectionLink?
        get() = getSectionLink("community")

    val moreStoriesSectionLink: FeedSectionLink?
        get() = getSectionLink("moreStories")

    fun getOptOutSectionLink(): FeedSectionLink? {
        return sectionLinks?.firstOrNull { it.type == "subsection" && it.linkType == "feature" }
    }

    val relatedTopics: List<FeedSectionLink>
        get() = sectionLinks?.filter { it.isType("topic") } ?: listOf()

    val articlePartnerID: String?
        get() = article?.partnerID ?: partnerID

    val articleUrl: String?
        get() = article?.url

    fun isRssItem(): Boolean {
        return rssText != null && rssBaseURL != null
    }

    fun isImage(): Boolean {
        return isType(TYPE_IMAGE)
    }

    fun isAlbum(): Boolean {
        return isType(TYPE_ALBUM)
    }

    fun isActivityItem(): Boolean {
        return isType("activity")
    }

    fun isStatus(): Boolean {
        return isType(TYPE_STATUS)
    }

    fun isAMP(): Boolean {
        return !TextUtils.isEmpty(sourceAMPURL)
    }

    fun isAudio(): Boolean {
        return isType("audio")
    }

    val isRoundUp: Boolean
        get() {
            return similarItems?.isNotEmpty() ?: false
        }

    fun isSection(): Boolean {
        return isType(TYPE_SECTION)
    }

    fun isPost(): Boolean {
        return isType(TYPE_POST)
    }

    fun isPromotedAction(): Boolean {
        return isType(TYPE_PROMOTED_ACTION)
    }

    fun isGroup(): Boolean {
        return isType(TYPE_GROUP)
    }

    val isVast: Boolean
        get() = vast != null

    fun isNativeAd(): Boolean {
        return isType("native-ad")
    }

    fun isMraidAd(): Boolean {
        return isType("mraid")
    }

    fun isMraidAdx(): Boolean {
        return isType("mraid-adx")
    }

    val isNativeAdx: Boolean
        get() = isType("native-adx")

    fun isMraidAdxFullBleed(): Boolean {
        // A first ad size of 1x1 marks an ADX MRAID ad as full bleed; with no sizes the result is
        // false.
        return isType(TYPE_MRAID_ADX) && getDfp_ad_sizes()?.firstOrNull()?.let { it.width == 1 && it.height == 1 } == true
    }

    fun isVideo(): Boolean {
        return isType(TYPE_VIDEO)
    }

    fun isVideoAd(): Boolean {
        return isType("promotedVideo") || isVast
    }

    fun isSectionCover(): Boolean {
        return isType(TYPE_SECTION_COVER)
    }

    fun isSidebar(): Boolean {
        return isType("sidebar")
    }

    fun isRateMe(): Boolean {
        return isType(TYPE_RATE_ME)
    }

    fun isPagebox(): Boolean {
        return isType("pagebox")
    }

    fun isBriefingTopicCard(): Boolean {
        return isType(TYPE_BRIEFING_TOPIC_CARD)
    }

    val isAttributionAdd: Boolean
        get() = !isAttributionTweet && "status" == type

    val isAttributionLike: Boolean
        get() = "like" == type

    val isAttributionTweet: Boolean
        get() = "twitter" == service

    fun canLike(service: ConfigService): Boolean {
        // Liking needs both the service to support it and the item to allow it; unliking also
        // needs both to allow liking.
        return service.supportsLike && getCanLike()
    }

    fun canUnlike(service: ConfigService): Boolean {
        return canLike(service) && service.supportsUnlike && getCanUnlike()
    }

    fun canShare(service: ConfigService): Boolean {
        // Sharing also needs the service to name at least one share button title.
        return getCanShare() && service.canShare &&
                (service.primaryShareButtonTitleKey != null || service.secondaryShareButtonTitleKey != null)
    }

    fun canShareUrl(): Boolean {
        return getCanShareLink() && sourceURL != null && sourceURL.length > 0
    }

    fun hasReferredByItems(): Boolean {
        return referredByItems?.isNotEmpty() ?: false
    }

    fun hasServiceItem(): Boolean {
        return primaryItem !== this
    }

    /**
     * Returns true if this item hides its timeline date line or doesn't have a created date
     *
     * @return result of whether he date line is visible
     */
    fun hideTimelineDate(): Boolean {
        // A creation date of 0 counts as missing, so the date is hidden.
        return hideTimelineDate || dateCreated == 0L
    }

    fun isGoogleReaderItem(): Boolean {
        return "googlereader" == service && ("googlereader" == sectionID || sectionID?.startsWith("auth/googlereader") == true)
    }

    val isFlipboardItem: Boolean
        get() = "flipboard" == service || "googlereader" == service

    fun isFlipmagItem(): Boolean {
        return sourceMagazineURL != null
    }

    private val isComment: Boolean
        get() = "comment" == type

    fun isType(type: String): Boolean {
        return type == this.type
    }

    fun getItemRenderHints(): CustomizationsRenderHints? {
        return customizer?.customizations?.itemRenderHints
    }

    fun getOverlayCustomizations(): List<OverlayCustomizations>? {
        return getItemRenderHints()?.overlays
    }

    fun getGalleryCustomizations(): List<GalleryCustomizations>? {
        return getItemRenderHints()?.galleryLayout
    }

    fun getMultiPageSpan(): Int {
        return customizer?.customizations?.itemRenderHints?.multipageSpan ?: -1
    }

    fun isStoryBoard(): Boolean {
        // Carousel layout counts as a storyboard only when the manager has storyboards enabled.
        return if (FlipboardManager.instance.isStoryboardEnabled()) {
            groupRenderHints?.preferredLayoutStyle == "carousel"
        } else false
    }

    val contentConfigService: ConfigService?
        get() = if (contentService != null) {
            FlipboardManager.instance.getConfigService(contentService)
        } else null

    /**
     * Observers are held weakly, so this list does not keep a screen alive; cleared references are
     * dropped on the next notification.
     */
    fun addObserver(observer: CommentaryChangedObserver): Boolean {
        return commentaryChangedObservers.add(WeakReference(observer))
    }

    fun removeObserver(observer: CommentaryChangedObserver) {
        // Matching references are collected into a new list first, so removing them does not alter
        // the list being filtered.
        commentaryChangedObservers.filter { it.get() === observer }.forEach {
            commentaryChangedObservers.remove(it)
        }
    }

    private fun notifyCommentaryChanged() {
        // Iterates over a copy so that callbacks that add or remove observers, and the removal of
        // cleared references, do not disturb the loop.
        for (observer in commentaryChangedObservers.toList()) {
            val observerHandler = observer.get()
            if (observerHandler != null) {
                observerHandler.onCommentaryChanged(this)
            } else {
                commentaryChangedObservers.remove(observer)
            }
        }
    }

    val originalHeight: Int
        get() {
            return availableImage?.original_height ?: 0
        }

    val originalWidth: Int
        get() {
            return availableImage?.original_width ?: 0
        }

    val primaryItem: FeedItem
        get() = referredByItems?.firstOrNull { !it.isComment } ?: this

    fun getSectionIdToReportWhenFlagged(): String? {
        // Uses the last reason link's remote id, else the item's section. When that section is the
        // user section, the author link's non-empty remote id takes its place, read from this item
        // if the primary item has no section links.
        var sectionId = reason?.sectionLinks?.lastOrNull()?.remoteid ?: sectionID
        if (Section.USER_SECTION_ID == sectionId) {
            // Report the author's section instead; take it from this item when the primary item has no section links.
            var vendorItem = primaryItem
            if (vendorItem.sectionLinks.isNullOrEmpty() && !sectionLinks.isNullOrEmpty()) {
                vendorItem = this
            }
            val authorSectionLink = vendorItem.authorSectionLink
            if (authorSectionLink != null && authorSectionLink.remoteid?.isNotEmpty() == true) {
                sectionId = authorSectionLink.remoteid
            }
        }
        return sectionId
    }

    val socialId: String?
        get() = flipboardSocialId ?: id

    companion object {
        const val TYPE_FOLLOW_DISCOVERY = "follow_discovery"
        const val TYPE_NATIVE_AD = "native-ad"
        const val TYPE_MRAID = "mraid"
        const val TYPE_MRAID_ADX = "mraid-adx"
        const val TYPE_NATIVE_ADX = "native-adx"
        const val TYPE_RATE_ME = "synthetic-rate-me"
        const val TYPE_UNKNOWN = "synthetic-client-unknown-item-type"
        const val TYPE_IMAGE = "image"
        const val TYPE_ALBUM = "album"
        const val TYPE_SECTION = "section"
        const val TYPE_SECTION_COVER = "sectionCover"
        const val TYPE_STATUS = "status"
        const val TYPE_POST = "post"
        const val TYPE_GROUP = "group"
        const val TYPE_VIDEO = "video"
        const val TYPE_VAST = "vast"
        const val TYPE_PROMOTED_VIDEO = "promotedVideo"
        const val TYPE_PROMOTED_ACTION = "promotedAction"
        const val TYPE_ROUNDUP = "roundup"
        const val TYPE_BRIEFING_TOPIC_CARD = "topic_card"
        const val CONTENT_QUALITY_HIGH = "high"

        private const val CHARACTER_LENGTH_TO_STRIP_NEWLINES = 80
        /**
         * Turns CRLF, LF and tab into spaces only within the first 80 characters; the rest is kept
         * as is. In a 100-character string, a newline at index 90 stays, while one at index 10
         * becomes a space.
         */
        private fun stripInitialIndentsAndNewlines(init: String): String {
            return if (init.length > CHARACTER_LENGTH_TO_STRIP_NEWLINES) {
                val beg = init.substring(0, CHARACTER_LENGTH_TO_STRIP_NEWLINES)
                val end = init.substring(CHARACTER_LENGTH_TO_STRIP_NEWLINES, init.length)
                beg
                        .replace("\r\n", " ")
                        .replace("\n", " ")
                        .replace("\t", " ") + end
            } else {
                init
                        .replace("\r\n", " ")
                        .replace("\n", " ")
                        .replace("\t", " ")
            }
        }

    }

}
