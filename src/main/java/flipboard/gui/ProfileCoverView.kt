/*
 * Profile header that shows either a zero-state message or a cover built from a feed item.
 * setZeroState and setCover only fill in their own views. Which layout is visible is decided
 * solely by setStates, so callers need it to reveal the one they filled.
 */
package flipboard.gui

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import flipboard.res.R
import flipboard.gui.section.FeedItemTitles
import flipboard.model.FeedItem
import flipboard.toolbox.RxUtil
import flipboard.util.ImageManager

class ProfileCoverView(context: Context) : FrameLayout(context) {

    private val zeroStateLayout: View by bindView(R.id.zero_state_layout)
    private val zeroStateImage: ImageView by bindView(R.id.zero_state_image)
    private val zeroStateTitleTextView: TextView by bindView(R.id.zero_state_title)
    private val zeroStateSubtitleTextView: TextView by bindView(R.id.zero_state_subtitle)

    private val coverLayout: View by bindView(R.id.profile_cover_layout)
    private val coverImage: ImageView by bindView(R.id.profile_cover_image)
    private val coverTitleTextView: TextView by bindView(R.id.profile_cover_title)
    private val coverPublisherTextView: TextView by bindView(R.id.profile_cover_publisher)

    init {
        LayoutInflater.from(context).inflate(R.layout.profile_cover_view, this)
    }

    fun setZeroState(image: Drawable?, title: String?, subtitle: String?) {
        zeroStateImage.setImageDrawable(image)
        RxUtil.setText(zeroStateTitleTextView, title)
        RxUtil.setText(zeroStateSubtitleTextView, subtitle)
    }

    /**
     * A null feedItem is accepted: the image load and every text view receive null.
     */
    fun setCover(feedItem: FeedItem?) {
        ImageManager.with(context)
                .placeholder(R.color.cover_placeholder_background)
                .load(feedItem?.availableImage)
                .into(coverImage)

        RxUtil.setText(coverTitleTextView, feedItem?.title)

        var sectionTitle = feedItem?.authorSectionLink?.title
        // Author section titles containing "cdn.example" are discarded so the publisher name is
        // used instead; "== true" keeps a null title from matching.
        if (sectionTitle?.contains("cdn.example") == true){
            sectionTitle = null
        }

        // The publisher name is looked up only when a feed item exists; otherwise the publisher
        // text is set to null.
        val sourceString = sectionTitle ?: if (feedItem != null) FeedItemTitles.getPublisherName(feedItem) else null
        RxUtil.setText(coverPublisherTextView, sourceString)
    }

    /**
     * After each call exactly one of the two layouts is visible and the other is GONE, so it takes
     * no space.
     */
    fun setStates(showZeroState: Boolean) {
        if (showZeroState) {
            zeroStateLayout.visibility = View.VISIBLE
            coverLayout.visibility = View.GONE
        } else {
            zeroStateLayout.visibility = View.GONE
            coverLayout.visibility = View.VISIBLE
        }
    }
}
