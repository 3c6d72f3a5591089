/*
 * Renders the attribution header of a feed item on tablets: who posted, flipped or reshared it, an
 * avatar, a service icon, a subtitle built from date, service and reason, and an optional topic
 * tag. bind resolves the item's primary item and that item's original, then picks one of two
 * header modes and fills the views. refreshSubtitle runs again when the original's commentary
 * changes, through a CommentaryObserver that is registered only while the view is attached.
 * onMeasure and onLayout place an optional flipped line on top. Below it is a row with the avatar
 * at the start, the topic tag at the end, and the title, retweet line and subtitle stacked between
 * them.
 */
package flipboard.gui.section

import flipboard.core.R
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLTextView
import flipboard.gui.ItemTextFormatter
import flipboard.gui.MeasuringLayout
import flipboard.gui.TopicTagView
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.RxUtil
import flipboard.util.AuthorNameFormatter
import flipboard.util.DateFormatter
import flipboard.util.ImageManager
import flipboard.util.ItemActionLauncher

/**
 * Implements AttributionBindable: bind fills the views, and setInverted switches between the light
 * and dark color sets.
 */
class AttributionTablet : MeasuringLayout, AttributionBindable {
    /**
     * Set by bind. serviceItem starts as the item's primary item and is replaced by that item's
     * original when the two differ, so the title, icon and subtitle all describe the original.
     */
    private lateinit var section: Section
    private lateinit var item: FeedItem
    private lateinit var serviceItem: FeedItem

    /**
     * Starts false. setInverted recolors only on a real change, and bind passes the value on to
     * AuthorNameFormatter.
     */
    private var inverted: Boolean = false
    private val titleTextView: FLTextView by bindView(R.id.attribution_title)
    private val avatarImageView: ImageView by bindView(R.id.attribution_avatar)
    private val serviceIconView: FLMediaView by bindView(R.id.attribution_service_icon)
    private val subtitleTextView: FLTextView by bindView(R.id.attribution_subtitle)
    private val flippedTitleTextView: FLTextView by bindView(R.id.flipped_attribution_title)
    private val relatedTopicTagView: TopicTagView by bindView(R.id.attribution_topic_tag)
    private val retweetIconView: ImageView by bindView(R.id.retweet_icon)
    private val retweetAuthorTextView: FLStaticTextView by bindView(R.id.attribution_retweet_author)

    /**
     * Filled only in bind's retweet branch, with the retweet icon and author text.
     */
    private var attributionViews: List<View> = listOf()

    /**
     * One instance per view, so the same object is added on attach and removed on detach.
     */
    private val commentaryObserver = CommentaryObserver(this)

    /**
     * Runs after the superclass constructor and before each secondary constructor body, so the
     * children exist before any click listener is set.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.attribution_tablet, this)
    }

    /**
     * Each constructor installs the same handler, which launches the bound item in its section. A
     * click before bind fails on the lateinit read, and a non-Activity context fails the cast.
     */
    constructor(context: Context) : super(context) {
        setOnClickListener {
            ItemActionLauncher.launch(item, section, context as Activity, "layout_button", false)
        }
    }

    constructor(context: Context, attr: AttributeSet?) : super(context, attr) {
        setOnClickListener {
            ItemActionLauncher.launch(item, section, context as Activity, "layout_button", false)
        }
    }

    constructor(context: Context, attr: AttributeSet?, defStyleAttr: Int) : super(context, attr, defStyleAttr) {
        setOnClickListener {
            ItemActionLauncher.launch(item, section, context as Activity, "layout_button", false)
        }
    }

    /**
     * When the item is its own primary item and has an author section link, the header shows that
     * link's title and image and hides the service icon. Otherwise it may add a flipped-by or
     * retweet credit, then shows the original's author, avatar and service icon. The subtitle,
     * topic tag, avatar hiding and quality icon apply in both modes.
     */
    override fun bind(section: Section, item: FeedItem) {
        this.item = item
        this.section = section
        this.serviceItem = item.primaryItem
        val original = serviceItem.findOriginal()
        val authorLink = item.authorSectionLink

        if (item === serviceItem && authorLink != null) {
            titleTextView.text = authorLink.title
            // A link without an image hides the avatar rather than showing the placeholder.
            if (authorLink.image != null) {
                avatarImageView.visibility = View.VISIBLE
                ImageManager.with(context)
                        .getClearedOldCacheKey()
                        .load(authorLink.image)
                        .placeholder(R.drawable.avatar_default).into(avatarImageView)
            } else {
                avatarImageView.visibility = View.GONE
            }
            serviceIconView.visibility = View.GONE
        } else {
            // A differing original means the primary item wraps something else. From here on
            // serviceItem is the original, and flippedService keeps the wrapper for the credit
            // line.
            if (original !== serviceItem) {
                val flippedService = serviceItem
                serviceItem = original
                if (flippedService.service == "flipboard") {
                    flippedTitleTextView.visibility = View.VISIBLE
                    val flippingAuthorName = flippedService.authorDisplayName
                    val magazineLink = flippedService.magazineSectionLink
                    // The magazine is named only when it is not the section already on screen;
                    // otherwise the shorter flipped-by form is used.
                    if (magazineLink != null && !this.section.isLinkOfSection(magazineLink)) {
                        val sourceText = Format.format(
                                resources.getString(R.string.flipped_by_user_in_magazine_tablet_format),
                                flippingAuthorName, magazineLink.title)
                        flippedTitleTextView.text = AuthorNameFormatter.format(sourceText, listOf(magazineLink), this.section, item.getFlintAd(), "sectionLink", inverted, null)
                    } else {
                        flippedTitleTextView.text = Format.format(resources.getString(R.string.flipped_by_user_format), flippingAuthorName)
                    }
                } else {
                    var retweeter = item
                    if (!retweeter.isStatus()) {
                        // serviceItem already points at the original here, so a non-status item
                        // credits the person who shared it, its primary item's author.
                        retweeter = flippedService
                    }
                    retweetAuthorTextView.visibility = View.VISIBLE
                    retweetAuthorTextView.text = retweeter.authorDisplayName
                    retweetIconView.visibility = View.VISIBLE
                    attributionViews = listOf(retweetIconView, retweetAuthorTextView)
                }
            }

            // A missing author image hides the avatar; a present one loads with the default avatar
            // as its placeholder.
            val authorImageUrl = serviceItem.authorImage
            if (authorImageUrl != null) {
                ImageManager.with(context)
                        .getClearedOldCacheKey()
                        .load(authorImageUrl)
                        .placeholder(R.drawable.avatar_default)
                        .into(avatarImageView)
            } else {
                avatarImageView.visibility = View.GONE
            }
            // The plain author-name title is the fallback for non-Flipboard items and for magazine
            // links that are missing, untitled or point at the current section.
            var didSetTitle = false
            if (serviceItem.service == "flipboard") {
                val magazineLink = serviceItem.magazineSectionLink
                if (magazineLink != null && !magazineLink.title.isNullOrBlank() && !this.section.isLinkOfSection(magazineLink)) {
                    val sourceText = Format.format(
                            resources.getString(R.string.flipped_by_user_in_magazine_format),
                            serviceItem.authorDisplayName, magazineLink.title)
                    titleTextView.text = AuthorNameFormatter.format(sourceText, listOf(magazineLink), this.section, item.getFlintAd(), "sectionLink", inverted, null)
                    didSetTitle = true
                }
            }
            if (!didSetTitle) {
                titleTextView.text = AuthorNameFormatter.format(serviceItem.authorDisplayName, serviceItem.sectionLinks, this.section, null, "layout")
            }

            // The icon shows only when the service is set, is not googlereader, and has a config
            // with icon32URL. The null check on config inside that condition is what makes the !!
            // below hold.
            val config = FlipboardManager.instance.getConfigService(serviceItem.service)
            if (serviceItem.service != null) {
                if (serviceItem.service == "googlereader" || config?.icon32URL == null) {
                    serviceIconView.visibility = View.GONE
                } else {
                    ImageManager.with(context).load(config!!.icon32URL).into(serviceIconView)
                }
            } else {
                serviceIconView.visibility = View.GONE
            }
        }

        // Runs after serviceItem is settled, because the subtitle's service text is built from it.
        refreshSubtitle()

        val relatedTopicLink = item.topicSectionLink
        // The tag is only made visible here; an inverted header hides it again through
        // setTitleColors.
        if (relatedTopicLink != null && !relatedTopicLink.title.isNullOrBlank()) {
            relatedTopicTagView.bind(section, item, relatedTopicLink)
            relatedTopicTagView.visibility = View.VISIBLE
        }

        // Applied after the branches above, so it overrides whatever avatar visibility they chose.
        if (item.hideAvatar) {
            avatarImageView.visibility = View.GONE
        }

        // Passing null for any quality other than high also clears an icon left by an earlier
        // bind.
        val contentQualityIcon = if (item.contentQuality == "high") RxUtil.getDrawable(context, R.drawable.ic_redbolt) else null
        titleTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(contentQualityIcon, null, null, null)
    }

    /**
     * Colors and child inversion change only on a real toggle, but the background is set on every
     * call, so a first call with false still installs the grey selector.
     */
    override fun setInverted(inverted: Boolean) {
        if (this.inverted != inverted) {
            this.inverted = inverted
            setTitleColors()
            flippedTitleTextView.setInverted(inverted)
            titleTextView.setInverted(inverted)
            subtitleTextView.setInverted(inverted)
            subtitleTextView.setTextColor(RxUtil.getColor(context, if (inverted) R.color.white_70 else R.color.grey_text_attribution))
        }
        setBackgroundResource(if (inverted) R.drawable.rich_item_white_selector else R.drawable.rich_item_grey_selector)
    }

    private fun refreshSubtitle() {
        // The stored time is scaled by 1000 to milliseconds; the L suffix keeps the product in
        // Long arithmetic.
        val dateCreated = if (item.hideTimelineDate()) null else DateFormatter.format(context, item.dateCreated * 1000L).toString()
        val service = RxUtil.toStringOrNull(ItemTextFormatter.format(context, serviceItem))
        val reason = item.reason
        val sectionLink = reason?.sectionLinks?.getOrNull(0)
        // Reason text appears only when the reason has a first section link that is not the
        // current section. The reason's own text wins, otherwise the link's referringText is used.
        val reasonText = sectionLink?.let { if (!section.isLinkOfSection(it)) reason?.text ?: it.referringText else null }
        val separator = resources.getString(R.string.dot_separator)
        // Null parts are dropped, so with the date hidden and no reason the subtitle is just the
        // service text, with no stray separator.
        var subtitle = listOfNotNull(dateCreated, service, reasonText).joinToString(separator)

        // Only a non-blank reason needs the joined string formatted against that first section
        // link.
        if (reasonText?.isNotBlank() == true) {
            subtitle = AuthorNameFormatter.format(subtitle, listOf(sectionLink), section, item.getFlintAd(), "sectionLink", inverted, null).toString()
        }

        RxUtil.setTextOrHide(subtitleTextView, subtitle)
        // Reapplied here because this method also runs from the commentary observer, outside bind.
        setTitleColors()
    }

    /**
     * Title and flipped title share one color; inverting also hides the topic tag, and nothing in
     * this method shows it again.
     */
    private fun setTitleColors() {
        val color = RxUtil.getColor(context, if (inverted) R.color.white else R.color.true_black)
        titleTextView.setTextColor(color)
        flippedTitleTextView.setTextColor(color)
        if (inverted) {
            relatedTopicTagView.visibility = View.GONE
        }
    }

    /**
     * Registers on the original of the primary item, whose commentary the subtitle reflects. It
     * reads the lateinit item, so bind must run before attachment.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        item.primaryItem.findOriginal().addObserver(commentaryObserver)
    }

    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Looks up the original the same way, so the observer is removed from the object it was
        // added to.
        item.primaryItem.findOriginal().removeObserver(commentaryObserver)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The view always takes the full given width. Its height is the padding plus the flipped
        // line plus the tallest of the avatar, the text column and the topic tag.
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        var currentHeight = paddingTop + paddingBottom
        measureChildWithSpecs(flippedTitleTextView, widthMeasureSpec, heightMeasureSpec)
        currentHeight += getMeasuredHeightWithMargins(flippedTitleTextView)

        measureChildWithSpecs(avatarImageView, widthMeasureSpec, heightMeasureSpec)
        var currentWidth = getMeasuredWidthWithMargins(avatarImageView)
        // Half the width left beside the avatar is passed as used width, so the tag gets at most
        // that half. Example: width 600, padding 20 on each side and a 60-wide avatar give
        // (600-40-60)/2 = 250, leaving the tag at most 250 minus its margins.
        val hPadding = (parentWidth - paddingLeft - paddingRight - currentWidth) / 2
        measureChildWithMargins(relatedTopicTagView, widthMeasureSpec, currentWidth + hPadding, heightMeasureSpec, 0)
        // Title, retweet row and subtitle row are measured with the avatar and tag widths already
        // used, so the text column fits between them.
        currentWidth += getMeasuredWidthWithMargins(relatedTopicTagView)
        measureChildWithMargins(titleTextView, widthMeasureSpec, currentWidth, heightMeasureSpec, 0)
        var contentHeight = getMeasuredHeightWithMargins(titleTextView)

        measureChildWithMargins(retweetIconView, widthMeasureSpec, currentWidth, heightMeasureSpec, 0)
        measureChildWithMargins(retweetAuthorTextView, widthMeasureSpec, currentWidth + getMeasuredWidthWithMargins(retweetIconView), heightMeasureSpec, 0)
        // Icon and text share one row, so the taller of the two counts toward the column height.
        contentHeight += Math.max(getMeasuredHeightWithMargins(retweetIconView), getMeasuredHeightWithMargins(retweetAuthorTextView))

        measureChildWithMargins(serviceIconView, widthMeasureSpec, currentWidth, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleTextView, widthMeasureSpec, currentWidth + getMeasuredWidthWithMargins(serviceIconView), heightMeasureSpec, 0)
        contentHeight += Math.max(getMeasuredHeightWithMargins(serviceIconView), getMeasuredHeightWithMargins(subtitleTextView))

        currentHeight += Math.max(getMeasuredHeightWithMargins(avatarImageView), Math.max(contentHeight, getMeasuredHeightWithMargins(relatedTopicTagView)))
        setMeasuredDimension(parentWidth, currentHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val plLeft = paddingLeft
        val plRight = right - left - paddingRight
        val plBottom = bottom - top - paddingBottom
        var currentY = paddingTop
        // The flipped line spans the full width above everything else.
        currentY += layoutVertical(flippedTitleTextView, currentY, plLeft, plRight, Gravity.START)

        val avatarHeight: Int = getMeasuredHeightWithMargins(avatarImageView)
        val topicTagHeight = getMeasuredHeightWithMargins(relatedTopicTagView)
        val firstRowHeight = Math.max(avatarHeight, topicTagHeight)
        // Avatar and tag are centered in a row as tall as the taller of the two. An avatar 40 high
        // and a tag 24 high put the tag (40-24)/2 = 8 below the row top.
        layoutVertical(avatarImageView, currentY + (firstRowHeight - avatarHeight) / 2, plLeft, plRight, Gravity.START)
        layoutVertical(relatedTopicTagView, currentY + (firstRowHeight - topicTagHeight) / 2, plLeft, plRight, Gravity.END)

        val isRtl = layoutDirection == LAYOUT_DIRECTION_RTL
        val avatarWidth = getMeasuredWidthWithMargins(avatarImageView)
        // In right-to-left layout the text column's start edge is the avatar's left edge, counted
        // from the right padding.
        val rowLeft = if (isRtl) plRight - avatarWidth else plLeft + avatarWidth
        layoutHorizontal(titleTextView, rowLeft, currentY, plBottom, Gravity.TOP, isRtl)
        // The title starts level with the avatar row, not below it.
        currentY += getMeasuredHeightWithMargins(titleTextView)

        val retweetIconHeight = getMeasuredHeightWithMargins(retweetIconView)
        val retweetAuthorHeight = getMeasuredHeightWithMargins(retweetAuthorTextView)
        val retweetRowHeight = Math.max(retweetIconHeight, retweetAuthorHeight)
        // The returned value is used as the offset of the next view in the same row.
        val retweetIconWidth = layoutHorizontal(retweetIconView, rowLeft, currentY + (retweetRowHeight - retweetIconHeight) / 2, plBottom, Gravity.TOP, isRtl)
        layoutHorizontal(retweetAuthorTextView, rowLeft + retweetIconWidth, currentY + (retweetRowHeight - retweetAuthorHeight) / 2, plBottom, Gravity.TOP, isRtl)
        currentY += retweetRowHeight

        val serviceIconHeight = getMeasuredHeightWithMargins(serviceIconView)
        // Center the service icon on the first line of the subtitle
        val subtitleVerticalAlignHeight = Math.max(serviceIconHeight, getMeasuredHeightWithMargins(subtitleTextView) / subtitleTextView.lineCount.coerceAtLeast(1))
        // Example: a 60-high subtitle of 3 lines gives 20 per line, so a 16-high icon sits
        // (20-16)/2 = 2 below the row top. coerceAtLeast(1) keeps a zero line count from dividing
        // by zero.
        val serviceIconTop = currentY + (subtitleVerticalAlignHeight - serviceIconHeight) / 2
        val serviceIconWidth = layoutHorizontal(serviceIconView, rowLeft, serviceIconTop, plBottom, Gravity.TOP, isRtl)
        layoutHorizontal(subtitleTextView, rowLeft + serviceIconWidth, currentY, plBottom, Gravity.TOP, isRtl)
    }

    /**
     * Refreshes the subtitle when the original item's commentary changes.
     */
    class CommentaryObserver(private val attributionTablet: AttributionTablet) : FeedItem.CommentaryChangedObserver {
        /**
         * The refresh is posted through FlipboardManager rather than run inside the notifying
         * call.
         */
        override fun onCommentaryChanged(feedItem: FeedItem) {
            FlipboardManager.instance.post {
                attributionTablet.refreshSubtitle()
            }
        }
    }
}
