/*
 * Draws a square grid tile for one section: its title plus either a service sign-in card or a
 * cover image, with a spinner that follows the section's event bus and a hover overlay listing a
 * few item titles. Assigning `section` draws the content at once and, while attached, moves the
 * event subscription to the new section. `onAttachedToWindow` subscribes to those events, which
 * redraw the tile on Updated or Idle. Hovering inflates the overlay stub the first time, loads
 * titles off the main thread and fades the overlay in. `placeholderResId` is read when content is
 * drawn, so it must be set before `section` to take effect.
 */
package flipboard.gui.personal

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.bindView
import flipboard.gui.section.FeedItemTitles
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ColorParser
import flipboard.toolbox.background
import flipboard.toolbox.colorOf
import flipboard.toolbox.drawableOf
import flipboard.toolbox.mainThread
import flipboard.toolbox.messaging.EmptySubscriber
import flipboard.toolbox.messaging.ItemsFlattener
import flipboard.util.ImageManager
import flipboard.util.bindToView
import flipboard.util.decorateHashtag
import rx.Subscription

class TocGridTile : FrameLayout {

    private val titleTextView : TextView by bindView(R.id.toc_grid_tile_title)
    val imageView : FLMediaView by bindView(R.id.toc_grid_tile_image)
    private val subtitleTextView : FLStaticTextView by bindView(R.id.toc_grid_tile_subtitle)
    private val gradientOverlayView : View by bindView(R.id.toc_grid_tile_gradient_overlay)
    private val spinnerView : ProgressBar by bindView(R.id.toc_grid_tile_spinner)
    private val hoverViewsStub : ViewStub by bindView(R.id.toc_grid_tile_hover_views_stub)

    /**
     * Stays null until the first hover inflates the stub; a ViewStub can be inflated only once, so
     * the result is kept and reused.
     */
    private var hoverViews : HoverViews? = null
    /**
     * Kept so the section setter can drop the old subscription before subscribing to the new
     * section.
     */
    private var sectionEvents : Subscription? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * With null the views keep what was last drawn; while attached, the old subscription is
     * dropped and no new one replaces it.
     */
    var section : Section? = null
        set(value) {
            field = value
            if (value != null) {
                updateContent(value)
                // The spinner starts from the section's in-progress flag; later changes arrive as
                // Loading, Updated or Idle events.
                spinnerView.visibility = if (value.inProgress.get()) View.VISIBLE else View.GONE
            }
            // A tile rebound while attached follows its new section's events, not the old one's.
            if (isAttachedToWindow) { sectionEvents?.unsubscribe(); onAttachedToWindow() }
        }

    var placeholderResId: Int = 0

    override fun onFinishInflate() {
        super.onFinishInflate()

        // The overlay background is built once here, because the views bound by bindView exist
        // only after inflation.
        gradientOverlayView.background = FeedItemTitles.backgroundWithRadius(context.colorOf(R.color.gradient_base), 48)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            spinnerView.indeterminateDrawable.colorFilter = ColorParser.toColorFilter(Color.WHITE)
        }
    }

    /**
     * Example: a width spec of 300px AT_MOST gives a height spec of 300px EXACTLY.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Keep the tile square: height follows the width
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.EXACTLY))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The section is read at attach time and again when it changes while attached. bindToView
        // ties the subscription's lifetime to this view.
        sectionEvents = section?.let {
            // `it` is the section seen at subscribe time. Events are delivered on the main thread
            // because the handler touches views.
            it.itemEventBus.events()
                    .mainThread()
                    .doOnNext { event ->
                        when (event) {
                            is Section.SectionEvent.Loading -> {
                                spinnerView.visibility = View.VISIBLE
                            }
                            is Section.SectionEvent.Updated,
                            is Section.SectionEvent.Idle -> {
                                spinnerView.visibility = View.GONE
                                updateContent(it)
                            }
                        }
                    }
                    .bindToView(this)
                    .subscribe(EmptySubscriber())
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The overlay is reset at once, with no fade, so a reattached tile does not come back with
        // a stale overlay.
        hoverViews?.hide()
    }

    /**
     * Resetting the image first keeps a rebound tile from showing the previous section's picture.
     */
    private fun updateContent(section: Section) {
        imageView.reset()

        val feedId = section.tocSection.remoteid
        val title = section.title
        titleTextView.text = if (section.isHashtag) title?.decorateHashtag() else title

        // A service section the user has not hidden is drawn as a coloured sign-in card instead of
        // an image.
        if (FlipboardManager.instance.isServiceSection(feedId) && !FlipboardManager.instance.user.isHidden(feedId)) {
            gradientOverlayView.visibility = View.VISIBLE
            val service = FlipboardManager.instance.getConfigService(section.tocSection.remoteid)
            // The config colour is hex without '#', e.g. "3B5998" becomes "#3B5998"; a malformed
            // value makes parseColor throw.
            val bgColor = service?.tocServiceTileColor?.let { Color.parseColor("#$it") } ?: context.colorOf(R.color.no_content_tile_background)
            setBackgroundColor(bgColor)
            subtitleTextView.text = service?.tocSignInText() ?: context.getString(R.string.toc_sign_in_button_description)
            subtitleTextView.visibility = View.VISIBLE
        } else {
            gradientOverlayView.visibility = View.INVISIBLE
            background = null
            subtitleTextView.text = null
            subtitleTextView.visibility = View.GONE

            // The placeholder is shown before any load starts, so the tile is not blank while the
            // image loads.
            val defaultPlaceholder = context.drawableOf(placeholderResId)
            val coverItem = section.coverItem
            imageView.setDrawable(defaultPlaceholder)

            val briefingSectionImageUrl: String? = section.metadata.briefingSectionImageUrl
            // The briefing image is used only for a loaded, logged-in user; otherwise the cover
            // item's image is tried.
            if (FlipboardManager.instance.isLoggedIn && FlipboardManager.instance.user.isLoaded() && briefingSectionImageUrl != null) {
                // The gradient overlay is shown only after an image is actually delivered, so the
                // title stays readable over it.
                ImageManager.with(context)
                        .load(briefingSectionImageUrl)
                        .placeholder(defaultPlaceholder)
                        .into(imageView)
                        .bindToView(this)
                        .doOnNext { gradientOverlayView.visibility = View.VISIBLE }
                        .subscribe(EmptySubscriber())
            } else if (coverItem != null) {
                val availableImage = coverItem.availableImage
                if (availableImage != null) {
                    ImageManager.with(context)
                            .load(availableImage)
                            .placeholder(defaultPlaceholder)
                            .into(imageView)
                            .bindToView(this)
                            .doOnNext { gradientOverlayView.visibility = View.VISIBLE }
                            .subscribe(EmptySubscriber())
                } else {
                    // With no image, the cover item's title is shown as the subtitle; a visible
                    // subtitle also suppresses the hover overlay.
                    subtitleTextView.text = FeedItemTitles.titleOf(coverItem)
                    subtitleTextView.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Enter and exit set isHovered, which calls onHoverChanged; both are consumed, and other
     * actions such as hover moves go to super.
     */
    override fun onHoverEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_HOVER_ENTER -> isHovered = true
            MotionEvent.ACTION_HOVER_EXIT -> isHovered = false
            else -> return super.onHoverEvent(event)
        }
        return true
    }

    override fun onHoverChanged(hovered: Boolean) {
        super.onHoverChanged(hovered)
        if (hovered) {
            val hoverSection = section
            // Tiles that already show subtitle text, such as service cards and image-less covers,
            // get no overlay.
            if (hoverSection != null && subtitleTextView.visibility != View.VISIBLE) {
                val hover = hoverViews ?: HoverViews(hoverViewsStub.inflate()).also { hoverViews = it }
                // Items are read on a background thread and flattened; a group stands in for its
                // first child, blank titles are dropped, and at most one title per title view
                // (three) is kept.
                hoverSection.itemsAsync
                        .background()
                        .flatMap(ItemsFlattener())
                        .map { item ->
                            val decoratedItem = if (item.isGroup()) item.items?.getOrNull(0) ?: item else item
                            FeedItemTitles.titleOf(decoratedItem) ?: ""
                        }
                        .filter { it.isNotBlank() }
                        .take(hover.titleViews.size)
                        .toList()
                        .mainThread()
                        .bindToView(this)
                        .subscribe { titles ->
                            if (subtitleTextView.visibility == View.VISIBLE) {
                                hover.hide()
                            } else if (isHovered && hoverSection == section) {
                                // Darkened dominant color of the cover image, or a translucent fallback
                                val dominantColor = hoverSection.coverItem?.availableImage?.dominantColors?.firstOrNull()
                                // Example: dominant colour rgb(200, 100, 50) gives argb(150, 128,
                                // 100, 50), a darkened translucent tint.
                                val backgroundColor = if (dominantColor != null) {
                                    Color.argb(150,
                                            Color.red(dominantColor).coerceAtMost(128),
                                            Color.green(dominantColor).coerceAtMost(128),
                                            Color.blue(dominantColor).coerceAtMost(128))
                                } else {
                                    context.colorOf(R.color.translucent_black_60)
                                }

                                val titlesSize = titles.size
                                // With fewer titles than views, e.g. two titles, the third view is
                                // set to GONE.
                                hover.titleViews.forEachIndexed { index, title ->
                                    if (index < titlesSize) {
                                        title.visibility = View.VISIBLE
                                        title.text = titles[index]
                                    } else {
                                        title.visibility = View.GONE
                                    }
                                }
                                with(hover.hoverView) {
                                    visibility = View.VISIBLE
                                    setBackgroundColor(backgroundColor)
                                    // The fade starts from the current alpha, so a hover that
                                    // returns mid fade-out continues smoothly.
                                    animate().alpha(1f).setDuration(200).withLayer().start()
                                }
                            }
                        }
            }
        } else {
            // Exit only fades alpha to 0 and leaves the overlay VISIBLE; only hide() sets it to
            // GONE.
            hoverViews?.let { hover ->
                with(hover.hoverView) {
                    animate().alpha(0f).setDuration(200).withLayer().start()
                }
            }
        }
    }

    /**
     * Wraps the inflated overlay and its three title views; hide() resets both visibility and
     * alpha so the next fade starts from 0.
     */
    private class HoverViews(val hoverView: View) {
        val titleViews = arrayOf(
                hoverView.findViewById(R.id.toc_grid_tile_hover_title_1) as FLStaticTextView,
                hoverView.findViewById(R.id.toc_grid_tile_hover_title_2) as FLStaticTextView,
                hoverView.findViewById(R.id.toc_grid_tile_hover_title_3) as FLStaticTextView
        )

        fun hide() {
            hoverView.visibility = View.GONE
            hoverView.alpha = 0F
        }
    }

}
