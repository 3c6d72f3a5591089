/*
 * Renders a post-style package entry into one recycled row: the constructor looks up the child
 * views once and wires the row and overflow clicks, and bind fills the views from whichever item
 * it is given. Both click handlers read the lateinit postItem when tapped, so bind must run before
 * any tap, and each later bind replaces the item they act on. Title and subtitle are built as
 * spanned text, and link taps in the subtitle go to the FeedActionHandler as well.
 */
package flipboard.curatedpackage

import flipboard.curatedpackage.SectionFeedController.FeedActionHandler
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaViewGroup
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.toolbox.ImageLoadSpec
import flipboard.toolbox.getColor
import flipboard.toolbox.getDrawable
import flipboard.toolbox.nullIfEmpty
import flipboard.toolbox.setTextOrHide
import flipboard.util.linkifySpans
import flipboard.util.relativeTime

class PostItemViewHolder(itemView: View, private val listener: FeedActionHandler,
        private val imageLoadSpec: ImageLoadSpec) : PackageViewHolder(itemView) {
    private val imageGroup: FLMediaViewGroup
    private val playIcon: View
    private val titleView: TextView
    private val subtitleView: TextView
    private val overflowButton: View
    private val excerptView: TextView?
    private lateinit var postItem: BasePostPackageItem<*>
    /**
     * Resolved lazily, so the color is only looked up once an item with a number is bound.
     */
    private val numberTextColor: Int by lazy(NumberTextColorSupplier(this, R.color.brand_red))
    /**
     * Fallback built at most once per holder, so the media group still gets a one-element list
     * when the item has no images.
     */
    private val placeholderImage: Image by lazy {
        Image().apply {
            drawable = getDrawable(itemView.context, R.color.gray_medium)
        }
    }

    init {
        imageGroup = itemView.findViewById(R.id.package_item_post_image_group)
        playIcon = itemView.findViewById(R.id.package_item_post_play_icon)
        titleView = itemView.findViewById(R.id.package_item_post_title)
        subtitleView = itemView.findViewById(R.id.package_item_post_subtitle)
        overflowButton = itemView.findViewById(R.id.package_item_post_overflow)
        excerptView = itemView.findViewById(R.id.package_item_post_excerpt)
        // Reads postItem at tap time, so the handler always acts on the most recently bound item.
        itemView.setOnClickListener { listener.onItemClick(postItem.item, itemView) }
        overflowButton.setOnClickListener { button ->
            val legacyItem = postItem.item.legacyItem
            listener.onOverflowClick(legacyItem, button, itemView)
        }
    }

    override fun bind(packageItem: PackageItem) {
        postItem = packageItem as BasePostPackageItem<*>
        // A null image list falls back to the single gray fallback image.
        imageGroup.setImages((postItem.images ?: listOf(placeholderImage)), null, null, imageLoadSpec)
        playIcon.visibility = if (postItem.isVideo) View.VISIBLE else View.GONE
        val number = postItem.number
        // For number 3 and text "Foo" the title is "3. Foo", with only "3. " colored; start is 0
        // because the builder is empty. A null number leaves the plain text.
        val title = number?.let {
            val sb = SpannableStringBuilder()
            val start = sb.length
            sb.append("$it. ")
            sb.setSpan(ForegroundColorSpan(numberTextColor), start, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            sb.append(postItem.text)
            SpannedString(sb)
        } ?: postItem.text
        titleView.text = title
        val context = itemView.context
        val grayMedium = getColor(context, R.color.gray_medium)
        val boldTypeface = FlipboardManager.instance.typeface
        val link = postItem.link
        // Empty strings become null so that listOfNotNull drops them and no doubled or dangling
        // separators appear.
        val author = link?.title?.let { nullIfEmpty(it) }
        val dateCreated = postItem.item.dateCreated
        val date = if (dateCreated != null) relativeTime(dateCreated, context) else null
        val byline = postItem.authorName?.let { nullIfEmpty(it) }
        val dot = context.getString(R.string.dot_separator)
        // For example, author "A", no date and byline "B" join to "A", the dot separator, then
        // "B"; if all three are null the result is an empty string.
        val subtitleText = listOfNotNull(author, date, byline).joinToString(separator = dot)
        // Spans are built only when a link exists, and tapping the link goes to onAuthorClick;
        // otherwise the plain joined string is shown.
        val subtitle = link?.let {
            subtitleText.linkifySpans(listOf(it), grayMedium, boldTypeface, false) {
                listener.onAuthorClick(it)
            }
        } ?: subtitleText
        setTextOrHide(subtitleView, subtitle)
        // Passing 0 clears the left drawable, so a recycled row does not keep an earlier item's
        // red bolt.
        subtitleView.setCompoundDrawablesWithIntrinsicBounds(
                if (postItem.isRedBolt) R.drawable.ic_redbolt else 0, 0, 0, 0)
        // This layout view is optional; when it is absent, the lookup yields null and the excerpt is
        // skipped.
        excerptView?.apply {
            setTextOrHide(this, postItem.excerpt)
        }
    }
}
