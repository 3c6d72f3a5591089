/*
 * Draws one row of a follow-discovery list, with an avatar on the left, a title with a subtitle
 * under it, and a follow button on the right. Both setItem overloads reduce their input to a
 * title, description, image URL, Section and follower count, then call bind. bind sets the text,
 * loads the avatar and wires the follow button and row clicks. onMeasure sizes the avatar and
 * button first and gives the text the remaining width, and onLayout places the children in that
 * same order.
 */
package flipboard.gui.community

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.MeasuringLayout
import flipboard.gui.bindDimensionPixelSize
import flipboard.gui.bindView
import flipboard.gui.section.FeedItemTitles
import flipboard.gui.section.SectionNavigator
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItemSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.RxUtil

class FollowDiscoveryListItem(context: Context) : MeasuringLayout(context) {
    private val titleView by bindView<TextView>(R.id.follow_discovery_list_item_title)
    private val subtitleView by bindView<TextView>(R.id.follow_discovery_list_item_subtitle)
    private val avatarView by bindView<FLMediaView>(R.id.follow_discovery_list_item_avatar)
    private val followButton by bindView<FollowButton>(R.id.follow_discovery_list_item_follow_button)
    private val avatarSize by bindDimensionPixelSize(R.dimen.search_row_magazine_icon_width)
    private val borderThicknessPx by bindDimensionPixelSize(R.dimen.facepile_border_thickness)
    /**
     * Called with this row when the follow button is clicked; it is only wired when bind receives
     * a non-null section.
     */
    var onFollow: ((FollowDiscoveryListItem) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.item_follow_discovery_list_item, this)
    }

    fun setItem(section: ConfigSection) {
        // A null remoteid leaves existingSection null, so bind skips the follow button and row
        // click setup.
        val remoteId = section.remoteid?.toString()
        // Prefers the user's own Section for this id; otherwise it builds one from the config
        // item, which requires it to be a ContentDrawerListItemSection.
        val existingSection = remoteId?.run {
            FlipboardManager.instance.user.findSection(this) ?: Section(section as ContentDrawerListItemSection)
        }
        // Config sections carry no follower count, so passing 0 keeps the subtitle to the
        // description alone.
        bind(section.title, section.description, section.imageURL, existingSection, 0)
    }

    fun setItem(recommendationItem: Section.RecommendationItem) {
        val recommendationSectionId = recommendationItem.remoteId
        // Falls back to a Section built from the id and title alone when the user has none for
        // this id.
        val existingSection = recommendationSectionId?.run {
            FlipboardManager.instance.user.findSection(this)
                    ?: Section(this, null, recommendationItem.title, null, null, false)
        }

        bind(recommendationItem.title, recommendationItem.description, recommendationItem.image?.getSmallestAvailableUrl(), existingSection, recommendationItem.followerCount)
    }

    private fun bind(title: String?, subtitle: String?, imageUrl: String?, section: Section?, followerCount: Int) {
        titleView.text = title

        // With 12 followers and subtitle "Tech", the result is the plural string formatted with
        // 12, then the dot separator, then "Tech". With 1 follower the singular string is used
        // instead. With 0 followers the subtitle is used as it is, even if it is null.
        val subtitleContext = when {
            followerCount > 0 -> {
                val followerString = when (followerCount) {
                    1 -> context.getString(R.string.follower_list_header_singular)
                    else -> Format.format(context.getString(R.string.follower_list_header_plural_format), followerCount)
                }
                when {
                    subtitle.isNullOrBlank() -> followerString
                    else -> followerString + context.getString(R.string.dot_separator) + subtitle
                }
            }
            else -> subtitle
        }
        RxUtil.setTextOrHide(subtitleView, subtitleContext)

        FeedItemTitles.loadAvatar(context, title, imageUrl, avatarView, avatarSize, borderThicknessPx)

        if (section != null) {
            with(followButton) {
                from = "follow_discovery"
                this.section = section
                // Replaces the button's click listener so that the row's owner is told through
                // onFollow.
                setOnClickListener {
                    onFollow?.invoke(this@FollowDiscoveryListItem)
                }
            }

            // Tapping the row anywhere else opens the section, with follow_discovery as its
            // origin.
            setOnClickListener {
                val navigator = SectionNavigator.forSection(section)
                navigator.launchSection(context, "follow_discovery")
            }

        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureView(avatarView, widthMeasureSpec, heightMeasureSpec)
        measureView(followButton, widthMeasureSpec, heightMeasureSpec)

        // The width taken by the avatar and the button, margins included, is passed as used width,
        // so the title and subtitle only get what is left.
        val autoSizedViewWidth = getMeasuredWidthWithMargins(avatarView) + getMeasuredWidthWithMargins(followButton)

        measureChildWithMargins(titleView, widthMeasureSpec, autoSizedViewWidth, heightMeasureSpec, 0)

        measureChildWithMargins(subtitleView, widthMeasureSpec, autoSizedViewWidth, heightMeasureSpec, 0)

        // Height is the tallest of the avatar, the stacked title plus subtitle, and the button,
        // plus vertical padding. For example, 48, 20+16 and 32 give 48 plus padding.
        val myHeight = paddingTop + paddingBottom + arrayOf(
                getMeasuredHeightWithMargins(avatarView),
                getMeasuredHeightWithMargins(titleView) + getMeasuredHeightWithMargins(subtitleView),
                getMeasuredHeightWithMargins(followButton))
                .max()!!
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), myHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // verticalStart and verticalEnd hold the left and right content edges, and horizontalStart
        // and horizontalEnd hold the top and bottom ones, all relative to this view.
        val verticalStart = paddingLeft
        val verticalEnd = right - left - paddingRight
        val horizontalStart = paddingTop
        val horizontalEnd = bottom - top - paddingBottom
        // alignX adds the value layoutLeft returns for the avatar to the left edge, marking where
        // the title and subtitle start.
        val alignX = verticalStart + layoutLeft(avatarView, verticalStart, horizontalStart, horizontalEnd, Gravity.TOP)
        // alignY likewise adds the title's layoutTop result to the top edge, giving the y at which
        // the subtitle is placed.
        val alignY = horizontalStart + layoutTop(titleView, horizontalStart, alignX, verticalEnd, Gravity.LEFT)
        layoutTop(subtitleView, alignY, alignX, verticalEnd, Gravity.LEFT)
        layoutRight(followButton, verticalEnd, horizontalStart, horizontalEnd, Gravity.TOP)
    }
}
