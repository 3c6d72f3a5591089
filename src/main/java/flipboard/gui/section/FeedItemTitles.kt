package flipboard.gui.section

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.ItemTextFormatter
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.DateFormatter
import flipboard.util.ImageLoader
import java.util.Locale

/**
 * Texts made from items for titles, subtitles and attribution lines, and the small pieces of UI
 * built from them.
 */
object FeedItemTitles {

    /** The title an item is shown under: its own title, else its caption or author. */
    @JvmStatic
    fun titleOf(item: FeedItem): String? {
        return item.title?.takeIf { it.isNotBlank() }
                ?: item.plainText?.takeIf { it.isNotBlank() }
                ?: item.authorDisplayName
    }

    /** The name of whoever published the item: its source site, else its author. */
    @JvmStatic
    fun getPublisherName(item: FeedItem): String? {
        val original = item.findOriginal()
        return original.sourceDomain?.takeIf { it.isNotBlank() }
                ?: original.authorDisplayName?.takeIf { it.isNotBlank() }
    }

    /** The publisher of an item, unless the section shown is that publisher. */
    @JvmStatic
    fun getSubtitle(section: Section, item: FeedItem): String? {
        val publisher = getPublisherName(item) ?: return null
        return if (publisher.equals(section.getTitle(), ignoreCase = true)) null else publisher
    }

    /**
     * "Author • via Service • 3h", in [color]; each part is left out when it is not asked for or
     * the item has none. The author is left out when it is the section being shown.
     */
    @JvmStatic
    fun getAttribution(context: Context, section: Section?, item: FeedItem?, color: Int,
                       showAuthor: Boolean, showService: Boolean, showDate: Boolean): CharSequence? {
        item ?: return null
        val parts = ArrayList<CharSequence>()
        if (showAuthor) {
            val author = item.authorDisplayName ?: getPublisherName(item)
            if (!author.isNullOrBlank() && (section == null || !author.equals(section.getTitle(), ignoreCase = true))) {
                parts.add(author)
            }
        }
        if (showService) {
            ItemTextFormatter.format(context, item)?.let { parts.add(it) }
        }
        if (showDate && item.dateCreated > 0 && !item.hideTimelineDate()) {
            parts.add(DateFormatter.format(context, item.dateCreated * 1000L))
        }
        if (parts.isEmpty()) {
            return null
        }
        val text = SpannableStringBuilder()
        parts.forEachIndexed { index, part ->
            if (index > 0) {
                text.append(context.getString(R.string.dot_separator))
            }
            text.append(part)
        }
        text.setSpan(ForegroundColorSpan(color), 0, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        return text
    }

    /** "1.2K followers": a metric's count, shortened, with its name. */
    @JvmStatic
    fun getCountString(context: Context, metric: Metric): String {
        val name = metric.displayName ?: metric.type
        return Format.format(context.getString(R.string.metric_count_format), shortCount(metric.raw), name)
    }

    private fun shortCount(count: Int): String = when {
        count >= 1_000_000 -> String.format(Locale.getDefault(), "%.1fM", count / 1_000_000f)
        count >= 1_000 -> String.format(Locale.getDefault(), "%.1fK", count / 1_000f)
        else -> count.toString()
    }

    /**
     * Shows the picture at [imageUrl] in a bordered circle, or the first letter of [title] in a
     * circle when there is no picture.
     */
    @JvmStatic
    fun loadAvatar(context: Context, title: String?, imageUrl: String?, avatarView: FLMediaView,
                   avatarSize: Int, borderThicknessPx: Int) {
        if (imageUrl != null) {
            ImageLoader.with(context).circleWithBorder(borderThicknessPx).load(imageUrl).into(avatarView)
        } else {
            avatarView.setDrawable(LetterAvatar(title?.trim()?.firstOrNull()?.uppercaseChar() ?: ' ', avatarSize,
                    context.resources.getColor(R.color.avatar_letter_background)))
        }
    }

    /** A rectangle of [color] with corners rounded by [radius] pixels. */
    @JvmStatic
    fun backgroundWithRadius(color: Int, radius: Int): Drawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius.toFloat()
        }
    }

    /**
     * Sets the line that points to the terms of use and the privacy policy, with both linked; a
     * tap is reported with [navFrom].
     */
    @JvmStatic
    fun setupLegalInfo(textView: TextView, navFrom: String) {
        val context = textView.context
        val terms = context.getString(R.string.legal_terms_of_use)
        val privacy = context.getString(R.string.legal_privacy_policy)
        val text = SpannableString(Format.format(context.getString(R.string.legal_info_format), terms, privacy))
        addLink(text, terms, context.getString(R.string.legal_terms_of_use_url), "terms_of_use", navFrom)
        addLink(text, privacy, context.getString(R.string.legal_privacy_policy_url), "privacy_policy", navFrom)
        textView.text = text
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun addLink(text: SpannableString, label: String, url: String, type: String, navFrom: String) {
        val start = text.indexOf(label)
        if (start < 0) {
            return
        }
        text.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
                        .set(UsageEvent.CommonEventData.type, type)
                        .set(UsageEvent.CommonEventData.nav_from, navFrom)
                        .submit()
                widget.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = true
            }
        }, start, start + label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /** A circle of [background] with [letter] in white, [size] pixels across. */
    private class LetterAvatar(private val letter: Char, private val size: Int, background: Int) : Drawable() {
        private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = background }
        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
        }

        override fun draw(canvas: Canvas) {
            val bounds = bounds
            val radius = Math.min(bounds.width(), bounds.height()) / 2f
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, circlePaint)
            textPaint.textSize = radius
            val baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2
            canvas.drawText(letter.toString(), bounds.exactCenterX(), baseline, textPaint)
        }

        override fun getIntrinsicWidth() = size

        override fun getIntrinsicHeight() = size

        override fun setAlpha(alpha: Int) {
            circlePaint.alpha = alpha
            textPaint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            circlePaint.colorFilter = colorFilter
        }

        @Suppress("OVERRIDE_DEPRECATION")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
}
