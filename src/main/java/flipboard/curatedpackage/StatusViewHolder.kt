/*
 * Renders a status entry. Construction looks up the views and wires four click targets, and each
 * reads the lateinit statusItem that bind sets. The service icon opens the source URL, and both
 * the author block and section links inside the text go to onAuthorClick. bind refills the views
 * from the item so that a recycled row shows the new status.
 */
package flipboard.curatedpackage

import flipboard.curatedpackage.SectionFeedController.FeedActionHandler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.toolbox.Format
import flipboard.toolbox.getColor
import flipboard.toolbox.setTextOrHide
import flipboard.util.ImageManager
import flipboard.util.formatDate
import flipboard.util.linkifySpans

class StatusViewHolder(itemView: View, private val listener: FeedActionHandler) :
        PackageViewHolder(itemView) {
    private val numberView: TextView = itemView.findViewById(R.id.package_item_status_number)
    private val textView: TextView = itemView.findViewById(R.id.package_item_status_text)
    private val timestampView: TextView = itemView.findViewById(R.id.package_item_status_timestamp)
    private val serviceIcon: ImageView = itemView.findViewById(R.id.package_item_status_service_icon)
    private val authorContainer: View = itemView.findViewById(R.id.package_item_status_author_container)
    private val avatarView: FLMediaView = itemView.findViewById(R.id.package_item_status_avatar)
    private val authorView: TextView = itemView.findViewById(R.id.package_item_status_author)
    private val usernameView: TextView = itemView.findViewById(R.id.package_item_status_username)
    private val overflowButton: View = itemView.findViewById(R.id.package_item_status_overflow)

    private lateinit var statusItem: StatusPackageItem

    init {
        itemView.setOnClickListener { listener.onItemClick(statusItem.item, itemView) }
        serviceIcon.setOnClickListener {
            // No callback is made when the status has no source URL.
            statusItem.sourceUrl?.let(listener::onUrlClick)
        }
        // A tap does nothing if the author has no section link.
        authorContainer.setOnClickListener { _ ->
            statusItem.item.authorSectionLink?.let(listener::onAuthorClick)
        }
        overflowButton.setOnClickListener { button ->
            val legacyItem = statusItem.item.legacyItem
            listener.onOverflowClick(legacyItem, button, itemView)
        }
    }

    override fun bind(packageItem: PackageItem) {
        statusItem = packageItem as StatusPackageItem
        setTextOrHide(numberView, statusItem.numberLabel)
        val context = itemView.context
        // Section links are tinted brand red with no typeface override, and a tap goes to
        // onAuthorClick.
        val statusText = statusItem.text?.linkifySpans(statusItem.sectionLinks,
                getColor(context, R.color.brand_red), null, false) { link -> listener.onAuthorClick(link) }
        textView.text = statusText
        // A missing date sets the text to null instead of hiding the view.
        timestampView.text = statusItem.dateCreated?.let {
            formatDate(it, context, true)
        }
        // The icon is hidden when the service has no config or that config has no gray icon URL.
        with(statusItem.iconAttributionUrl) {
            if (this == null) {
                serviceIcon.visibility = View.GONE
            } else {
                serviceIcon.visibility = View.VISIBLE
                ImageManager.with(context).load(this).into(serviceIcon)
                // The icon is tinted gray when there is no source URL for a tap to open, and white
                // otherwise.
                val serviceIconColorRes = when {
                    (statusItem.sourceUrl == null) -> R.color.gray_medium
                    else -> R.color.white
                }
                val serviceIconColor = getColor(context, serviceIconColorRes)
                serviceIcon.setColorFilter(serviceIconColor)
            }
        }
        // The avatar load runs even when authorImage is null, with the default avatar as
        // placeholder.
        ImageManager.with(context).asBitmap().placeholder(R.drawable.avatar_default).load(statusItem.authorImage).into(avatarView)
        authorView.text = statusItem.authorName
        val username = statusItem.authorUsername
        // The username is only formatted when present; null is passed on so setTextOrHide receives
        // it.
        val usernameText = if (username == null) null else {
            Format.format(context.getString(R.string.flipboard_username_format), username)
        }
        setTextOrHide(usernameView, usernameText)
    }
}
