/*
 * Draws a feed item as a padded black card. From top to bottom it holds an optional tile image, a
 * top-left bracket, the title, an author row with avatar and byline, an optional subtitle and a
 * bottom-right bracket. init inflates the layout and caches every child once. setItem binds an
 * item's data into those children. onMeasure first adds up the fixed parts, then keeps the image
 * and the subtitle only while each still fits in the height left over, and sets the other to GONE.
 * onLayout stacks the children top to bottom in that order, so the measured total matches the
 * space they take.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.MeasuringLayout
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.toolbox.RxUtil
import flipboard.util.ImageManager
import flipboard.util.buildByline

class PackageCardView : MeasuringLayout {
    private val imageContainer : View
    private val imageView : FLMediaView
    private val topLeftBracket : View
    private val titleView : TextView
    private val authorRow : View
    private val avatarView : FLMediaView
    private val authorView : TextView
    private val subtitleView : TextView
    private val bottomRightBracket : View
    private var feedItem : FeedItem? = null

    constructor(context : Context) : super(context)
    constructor(context : Context, attrs : AttributeSet?) : super(context, attrs)
    constructor(context : Context, attrs : AttributeSet?, defStyle : Int) : super(context, attrs, defStyle)

    init {
        // Inflating with this view as parent adds the layout's children here. This must happen
        // before the findViewById calls below, which would otherwise find nothing; init runs for
        // every constructor.
        LayoutInflater.from(context).inflate(R.layout.package_link_card, this)
        setBackgroundColor(RxUtil.getColor(context, R.color.true_black))

        val padding = resources.getDimensionPixelSize(R.dimen.spacing_16)
        setPadding(padding, padding, padding, padding)

        imageContainer = findViewById(R.id.package_link_card_image_container)
        imageView = findViewById(R.id.package_link_card_image)
        topLeftBracket = findViewById(R.id.package_link_card_top_left_bracket)
        titleView = findViewById(R.id.package_link_card_title)
        authorRow = findViewById(R.id.package_link_card_author_row)
        avatarView = findViewById(R.id.package_link_card_avatar)
        authorView = findViewById(R.id.package_link_card_author)
        subtitleView = findViewById(R.id.package_link_card_subtitle)
        bottomRightBracket = findViewById(R.id.package_link_card_bottom_right_bracket)
    }

    fun setItem(item: FeedItem?) {
        // A null item returns early and leaves the previously bound content on screen.
        if (item == null) return

        feedItem = item
        // The image comes from the item's section tile image. If there is no section or no tile
        // image, the whole container is GONE.
        val tileImage = item.section?.tileImage
        when (tileImage) {
            null -> imageContainer.visibility = View.GONE
            else -> {
                // The container is set VISIBLE here because onMeasure may have set it to GONE for
                // an earlier item that did not fit.
                imageContainer.visibility = View.VISIBLE
                ImageManager.with(context).load(tileImage).into(imageView)
            }
        }

        titleView.text = item.title

        when (item.authorImage) {
            null -> avatarView.visibility = View.GONE
            else -> {
                avatarView.visibility = View.VISIBLE
                // The avatar is cropped to a circle and shows avatar_default until the author
                // image has loaded.
                ImageManager.with(context).circleCrop().placeholder(R.drawable.avatar_default).load(item.authorImage).into(avatarView)
            }
        }

        // The byline is built in white. Its callback launches the section for the value it
        // receives, passing the string "layout".
        val byline = item.buildByline(context, RxUtil.getColor(context, R.color.white), null, true) {
            SectionNavigator.forSectionLink(it, null, null).launchSection(context, "layout")
        }
        RxUtil.setTextOrHide(authorView, byline)

        RxUtil.setTextOrHide(subtitleView, item.description)
    }

    /**
     * The bracket, title and author-row heights are counted first and are always kept. Only then
     * are the image and subtitle measured against what is left, so these two are the ones dropped
     * when space runs short.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var contentHeight = 0
        measureChildView(topLeftBracket, widthMeasureSpec, heightMeasureSpec)
        contentHeight += getMeasuredHeightWithMargins(topLeftBracket)
        measureChildView(titleView, widthMeasureSpec, heightMeasureSpec)
        contentHeight += getMeasuredHeightWithMargins(titleView)
        measureChildView(authorRow, widthMeasureSpec, heightMeasureSpec)
        contentHeight += getMeasuredHeightWithMargins(authorRow)
        measureChildView(bottomRightBracket, widthMeasureSpec, heightMeasureSpec)
        contentHeight += getMeasuredHeightWithMargins(bottomRightBracket)

        // Space is taken from the spec size whatever the mode. For example, size 400 with padding
        // 16 + 16 leaves 368; if the fixed parts total 200, then 168 is left. A 150 image fits,
        // making content 350, and a 30 subtitle then exceeds the remaining 18 and is hidden.
        var availableHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        availableHeight -= paddingTop + paddingBottom

        // The image and the subtitle are hidden when they don't fit in the remaining height
        measureChildView(imageContainer, widthMeasureSpec, heightMeasureSpec)
        val imageSize = getMeasuredHeightWithMargins(imageContainer)
        when {
            imageSize > availableHeight - contentHeight -> imageContainer.visibility = View.GONE
            else -> contentHeight += imageSize
        }

        // Unlike the others, the subtitle is measured with contentHeight passed as height already
        // used, so it is offered only the remaining part of the spec.
        measureChildWithMargins(subtitleView, widthMeasureSpec, 0, heightMeasureSpec, contentHeight)
        val subtitleSize = getMeasuredHeightWithMargins(subtitleView)
        when {
            subtitleSize > availableHeight - contentHeight -> subtitleView.visibility = View.GONE
            else -> contentHeight += subtitleSize
        }

        // Height is the kept content plus padding and is not passed through resolveSize; in the
        // example above it is 350 + 32 = 382.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), contentHeight + paddingTop + paddingBottom)
    }

    @SuppressLint("RtlHardcoded")
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val parentLeft = paddingLeft
        val parentRight = right - left - paddingRight
        var currentTop = paddingTop
        // The image goes first at the top, centred, even though it was measured after the fixed
        // parts. Below it, the brackets are aligned left and right to frame the left-aligned text.
        currentTop += layoutChild(imageContainer, currentTop, parentLeft, parentRight, Gravity.CENTER_HORIZONTAL)
        currentTop += layoutChild(topLeftBracket, currentTop, parentLeft, parentRight, Gravity.LEFT)
        currentTop += layoutChild(titleView, currentTop, parentLeft, parentRight, Gravity.LEFT)
        currentTop += layoutChild(authorRow, currentTop, parentLeft, parentRight, Gravity.LEFT)
        currentTop += layoutChild(subtitleView, currentTop, parentLeft, parentRight, Gravity.LEFT)
        currentTop += layoutChild(bottomRightBracket, currentTop, parentLeft, parentRight, Gravity.RIGHT)
    }
}
