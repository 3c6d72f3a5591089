/*
 * Builds the attribution row of a feed item: a face pile of author avatars, a badge for add, like
 * or tweet attribution, a styled title line and a subtitle ending in a formatted date. Callers
 * assign item and section before calling buildAttributionText or buildSubtitle, which read both
 * along with an aggregated item list whose first element drives most choices; both throw on an
 * empty list because they call first(). Text is assembled in SpannableStringBuilders with typeface
 * spans, gray usernames from formatUsername, and clickable spans that open sections through
 * SectionNavigator. The inverted setter recolors both text lines; getAuthorAvatars and
 * AuthorClickListener supply face pile data and tap handling.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.RxUtil
import flipboard.util.AuthorNameFormatter
import flipboard.util.DateFormatter
import flipboard.util.TypefaceSpan

/**
 * Attribution row of an item's action bar: author avatars, badge, title and subtitle.
 */
class ItemActionBarAttribution : LinearLayout {

    /**
     * The view properties below read through these delegates, and each constructor inflates the
     * layout before reading avatarView.
     */
    private val avatarViewDelegate = bindView<OverlappingFacePileView>(R.id.attribution_face_pile)
    private val badgeViewDelegate = bindView<AttributionBadgeView>(R.id.attribution_badge)
    private val titleViewDelegate = bindView<FLTextView>(R.id.attribution_title)
    private val subtitleViewDelegate = bindView<FLTextView>(R.id.attribution_subtitle)

    /**
     * Both must be assigned before the build methods run; reading an unassigned lateinit throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var item: FeedItem
    internal lateinit var section: Section

    internal val avatarView by avatarViewDelegate
    private val badgeView by badgeViewDelegate
    internal val titleView by titleViewDelegate
    internal val subtitleView by subtitleViewDelegate

    /**
     * Setting this recolors the title and subtitle to white_50 when true or black when false, and
     * passes the flag on to each FLTextView.
     */
    var inverted: Boolean = false
        set(inverted) {
            field = inverted
            val textColor = if (inverted) {
                RxUtil.getColor(context, R.color.white_50)
            } else {
                RxUtil.getColor(context, R.color.black)
            }
            for (textView in listOf(titleView, subtitleView)) {
                textView.setTextColor(textColor)
                textView.setInverted(inverted)
            }
        }

    /**
     * All three constructors repeat the same steps. The layout is inflated with this view as root
     * before avatarView is read, since the avatar size is applied to the inflated face pile.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.attribution_item_action_bar, this)
        orientation = HORIZONTAL
        avatarView.setAvatarSize(resources.getDimensionPixelSize(R.dimen.section_item_cover_facepile_avatar_size))
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.attribution_item_action_bar, this)
        orientation = HORIZONTAL
        avatarView.setAvatarSize(resources.getDimensionPixelSize(R.dimen.section_item_cover_facepile_avatar_size))
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.attribution_item_action_bar, this)
        orientation = HORIZONTAL
        avatarView.setAvatarSize(resources.getDimensionPixelSize(R.dimen.section_item_cover_facepile_avatar_size))
    }

    /**
     * Flags are checked in the order add, like, tweet, so the first match wins; with no match the
     * badge is GONE and takes no space in the row.
     */
    internal fun setBadge(item: FeedItem) {
        val attributionType = when {
            item.isAttributionAdd -> AttributionBadgeView.AttributionType.ADD
            item.isAttributionLike -> AttributionBadgeView.AttributionType.LIKE
            item.isAttributionTweet -> AttributionBadgeView.AttributionType.TWEET
            else -> null
        }

        if (attributionType != null) {
            badgeView.attribution = attributionType
            badgeView.visibility = View.VISIBLE
        } else {
            badgeView.visibility = View.GONE
        }
    }

    /**
     * Picks one case in order: retweet, added status from another item, quote tweet, a single
     * aggregated item, then several items. Only the first case reads its author from the first
     * aggregated item's original; the retweet and quote checks look at item.primaryItem. A list of
     * several items whose first author has no name yields an empty result.
     */
    fun buildAttributionText(aggregatedItems: List<FeedItem>): CharSequence {
        val attributionBuilder = SpannableStringBuilder()
        val first = aggregatedItems.first()
        val primaryItem = item.primaryItem
        // For a retweet the shown author is the original of the first aggregated item, followed by
        // its username when one exists.
        if (primaryItem.isRetweetText) {
            val author = first.findOriginal()
            attributionBuilder.append(AuthorNameFormatter.format(author, section, "layout"))

            val username = author.authorUsername
            if (username != null) {
                attributionBuilder.append(" ")
                attributionBuilder.append(formatUsername(username))
            }
        } else if (item.isStatus() && item.isAttributionAdd && item.findOriginal() != item) {
            val original = item.findOriginal()
            if (original.authorDisplayName != null) {
                attributionBuilder.append(AuthorNameFormatter.format(original, section, "layout"))
            }
            val username = original.authorUsername
            if (username != null) {
                attributionBuilder.append(" ")
                attributionBuilder.append(formatUsername(username))
            }
        } else if (first.isAttributionTweet && primaryItem.findOriginal() != primaryItem) {
            if (isAuthorInSection(item, section)) {
                val authorName = item.authorDisplayName ?: ""
                val authorNameBuilder = SpannableStringBuilder(authorName)
                val tf = FlipboardManager.instance.getTypeface()
                val typefaceSpan = TypefaceSpan(tf)
                authorNameBuilder.setSpan(typefaceSpan, 0, authorNameBuilder.length, 0)
                attributionBuilder.append(authorNameBuilder)
            } else if (item.authorDisplayName != null) {
                attributionBuilder.append(AuthorNameFormatter.format(item, section, "layout"))
            }
            val username = item.authorUsername
            if (username != null) {
                attributionBuilder.append(" ")
                attributionBuilder.append(formatUsername(username))
            }
        } else if (aggregatedItems.size == 1) {
            val attributionString = AuthorNameFormatter.format(first, section, "layout")

            if (attributionString != null) {
                attributionBuilder.append(attributionString)
                if (first.isAttributionTweet) {
                    val username = first.authorUsername
                    if (username != null) {
                        attributionBuilder.append(" ")
                        attributionBuilder.append(formatUsername(username))
                    }
                }
            }
        } else if (aggregatedItems.size > 1) {
            val actorName = first.authorDisplayName
            if (actorName != null && !actorName.isEmpty()) {
                val format = resources.getString(if (aggregatedItems.size > 2) {
                    R.string.multiple_person_like_plural_format
                } else {
                    R.string.multiple_person_like_singular_format
                })
                attributionBuilder.append(Format.format(format, actorName, aggregatedItems.size - 1))
                // The span starts at the first occurrence of the name in the formatted text.
                val startSpan = attributionBuilder.indexOf(actorName)
                // Tapping opens the first item's author section if it has a link. updateDrawState
                // only sets the color and does not call super, so the default ClickableSpan
                // underline is not drawn.
                attributionBuilder.setSpan(object : AuthorNameFormatter.ColoredClickableSpan(Color.BLACK) {
                    override fun onClick(view: View?) {
                        first.authorSectionLink?.let {
                            SectionNavigator.forSectionLink(it, null, null).launchSection(context, "layout")
                        }
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = color
                    }
                }, startSpan, startSpan + actorName.length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                val tf = FlipboardManager.instance.getTypeface()
                attributionBuilder.setSpan(TypefaceSpan(tf), startSpan, startSpan + actorName.length, 0)
            }
        }

        return attributionBuilder
    }

    /**
     * The username is placed in the flipboard_username_format string and the whole result is
     * colored gray_light.
     */
    private fun formatUsername(username: String): SpannableString {
        val formatted = Format.format(context.getString(R.string.flipboard_username_format), username)
        val usernameBuilder = SpannableString(formatted)
        val color = RxUtil.getColor(context, R.color.gray_light)
        usernameBuilder.setSpan(ForegroundColorSpan(color), 0, usernameBuilder.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        return usernameBuilder
    }

    /**
     * Chooses one subtitle from the first matching case, appends it when non-null, then appends a
     * separator and the date. Retweet and quote cases look at item.primaryItem, while add, like
     * and tweet cases look at the first aggregated item.
     */
    internal fun buildSubtitle(aggregatedItems: List<FeedItem>): CharSequence {
        val subtitleBuilder = SpannableStringBuilder()
        val firstItem = aggregatedItems.first()
        val primaryItem = item.primaryItem
        val subtitle: CharSequence? = when {
            primaryItem.isRetweetText -> {
                val authorName = primaryItem.authorDisplayName
                when {
                    // A null name gives a null subtitle, so nothing is appended; an empty name
                    // appends empty text.
                    authorName.isNullOrEmpty() -> authorName
                    // When the retweeter's own section is shown, the name carries only the
                    // typeface span plus the username, placed into the retweet format.
                    isAuthorInSection(primaryItem, section) -> {
                        val builder = SpannableStringBuilder(authorName)
                        val tf = FlipboardManager.instance.getTypeface()
                        val ts = TypefaceSpan(tf)
                        builder.setSpan(ts, 0, builder.length, 0)

                        val username = primaryItem.authorUsername
                        if (username != null) {
                            builder.append(" ")
                            builder.append(formatUsername(username))
                        }
                        insertIntoFormat(R.string.attribution_retweet_subtitle, builder)
                    }
                    else -> {
                        // A null formatter result leaves the subtitle null, so only the date may
                        // remain.
                        AuthorNameFormatter.format(primaryItem, section, "layout")?.let {
                            insertIntoFormat(R.string.attribution_retweet_subtitle, it)
                        }
                    }
                }
            }
            // For a quote tweet the quoted original's author is named, styled, followed by its
            // username and placed into the quote format.
            primaryItem.isAttributionTweet && primaryItem.findOriginal() != primaryItem -> {
                val original = primaryItem.findOriginal()
                val authorBuilder = SpannableStringBuilder(original.authorDisplayName ?: "")
                val tf = FlipboardManager.instance.getTypeface()
                val ts = TypefaceSpan(tf)
                authorBuilder.setSpan(ts, 0, authorBuilder.length, 0)

                val username = original.authorUsername
                if (username != null) {
                    authorBuilder.append(" ")
                    authorBuilder.append(formatUsername(username))
                }
                insertIntoFormat(R.string.attribution_quote_tweet_subtitle, authorBuilder)
            }
            // Without a titled magazine link, or when the link points at the section on screen,
            // the plain added_this_story text is used; otherwise the magazine title becomes a
            // brand_red clickable span.
            firstItem.isAttributionAdd -> {
                val sectionLink = firstItem.magazineSectionLink
                if (sectionLink != null && !sectionLink.title.isNullOrBlank()) {
                    if (section.meta.remoteid == sectionLink.remoteid) {
                        context.resources.getString(R.string.added_this_story)
                    } else {
                        val format = context.resources.getString(R.string.added_to_magazine_format)
                        SpannableStringBuilder(Format.format(format, sectionLink.title)).apply {
                            val clickableSpan = object : AuthorNameFormatter.ColoredClickableSpan(
                                    RxUtil.getColor(context, R.color.brand_red)) {
                                override fun onClick(widget: View?) {
                                    val navigator = SectionNavigator.forSectionLink(sectionLink, null, null)
                                    navigator.launchSection(context, "layout")
                                }

                                override fun updateDrawState(ds: TextPaint) {
                                    ds.color = color
                                }
                            }
                            // Offsets come from the raw format, since the title is inserted where
                            // "%s" stood: with "%s" at index 9 and a four-letter title, the spans
                            // cover 9 to 13.
                            val start = format.indexOf("%s")
                            // The title is non-null here because the isNullOrBlank check above
                            // passed.
                            val end = start + sectionLink.title!!.length
                            setSpan(clickableSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                            val tf = FlipboardManager.instance.getTypeface()
                            val typefaceSpan = TypefaceSpan(tf)
                            setSpan(typefaceSpan, start, end, 0)
                        }
                    }
                } else {
                    context.resources.getString(R.string.added_this_story)
                }
            }
            firstItem.isAttributionLike -> context.resources.getString(R.string.liked_this_story)
            // A non-empty short summary from the author's section link wins over the
            // tweeted_this_story text.
            firstItem.isAttributionTweet -> {
                firstItem.authorSectionLink?.let { authorSectionLink ->
                    authorSectionLink.shortSummary?.takeUnless { it.isEmpty() }
                }
                        ?: context.resources.getString(R.string.tweeted_this_story)
            }
            else -> null
        }

        if (subtitle != null) {
            subtitleBuilder.append(subtitle)
        }

        // A non-positive date adds nothing. The separator goes in only when a subtitle precedes
        // it, and the value is scaled by 1000 before DateFormatter formats it.
        if (firstItem.dateCreated > 0) {
            if (subtitleBuilder.isNotEmpty()) {
                subtitleBuilder.append(resources.getString(R.string.attribution_inline_activity_separator))
            }
            subtitleBuilder.append(DateFormatter.format(context, firstItem.dateCreated * 1000, true))
        }

        return subtitleBuilder
    }

    /**
     * Replaces the "%s" placeholder of the given string resource with [text], keeping the spans of [text].
     */
    private fun insertIntoFormat(resource: Int, text: CharSequence?): SpannableStringBuilder {
        // Splits the format around the first "%s" and appends the pieces around text, so spans in
        // text survive where a plain string format would drop them. For "by %s!" the result is "by
        // ", then text, then "!". The resource must contain "%s", since indexOf would otherwise
        // give -1.
        val placeholder = "%s"
        val format = context.resources.getString(resource)
        val insertIdx = format.indexOf(placeholder)
        val result = SpannableStringBuilder()
        result.append(format.subSequence(0, insertIdx))
        result.append(text)
        result.append(format.subSequence(insertIdx + placeholder.length, format.length))
        return result
    }

    companion object {
        /**
         * The author's section is the one shown: its remote id equals the section's. A missing
         * author link gives false.
         */
        private fun isAuthorInSection(item: FeedItem, section: Section): Boolean {
            val authorRemoteId = item.authorSectionLink?.remoteid
            return authorRemoteId != null && section.meta.remoteid == authorRemoteId
        }

        /**
         * If any item is a retweet, the face pile shows only the original author of the first such
         * item, given that author has a display name. Otherwise each item with a display name
         * gives one avatar in list order, items without one are skipped, and an empty list gives
         * no avatars.
         */
        internal fun getAuthorAvatars(aggregatedItems: List<FeedItem>): List<OverlappingFacePileView.AvatarInfo> {
            val authorInfo = aggregatedItems.firstOrNull { it.isRetweetText }
            val retweetedAuthor = authorInfo?.takeIf { it.isRetweetText }?.findOriginal()
            val retweetAuthorName = retweetedAuthor?.authorDisplayName
            if (retweetAuthorName != null) {
                return listOf(OverlappingFacePileView.AvatarInfo(retweetAuthorName,
                        retweetedAuthor?.authorImage?.getSmallestAvailableUrl()))
            } else {
                return aggregatedItems.mapNotNull { item ->
                    item.authorDisplayName?.let { authorName ->
                        OverlappingFacePileView.AvatarInfo(authorName,
                                item.authorImage?.getSmallestAvailableUrl())
                    }
                }
            }
        }
    }

    /**
     * A tap opens the author section only when the list holds exactly one item with an author
     * link; other sizes do nothing.
     */
    internal class AuthorClickListener(private val attribution: ItemActionBarAttribution,
                                       private val list: List<FeedItem>) : View.OnClickListener {

        override fun onClick(v: View?) {
            if (list.size == 1) {
                list.firstOrNull()?.authorSectionLink?.let { authorSectionLink ->
                    SectionNavigator.forSectionLink(authorSectionLink, null, null)
                            .launchSection(attribution.context, "layout")
                }
            }
        }
    }
}
