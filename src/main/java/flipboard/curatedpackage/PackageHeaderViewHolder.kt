/*
 * Binds the package header row. The header layout is inflated and its child views are looked up
 * once per holder. Each bind fills them from a PackageHeaderItem and hides the cover image or
 * avatar when that image is missing. The author click listener is set once in init and reads
 * whichever header was bound last, so it always reports the current row's author link to the feed
 * action handler.
 */
package flipboard.curatedpackage

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.toolbox.RxUtil
import flipboard.util.ImageLoader
import flipboard.util.buildByline

internal class PackageHeaderViewHolder(parent: ViewGroup, private val actionHandler: SectionFeedController.FeedActionHandler) : PackageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_header, parent, false)) {
    private val headerContainer: View = itemView.findViewById(R.id.package_header_image_container)
    private val headerImage: FLMediaView = itemView.findViewById(R.id.package_header_image)
    private val titleView: TextView = itemView.findViewById(R.id.package_header_title)
    private val authorContainer: View = itemView.findViewById(R.id.package_header_author_container)
    private val avatarView: FLMediaView = itemView.findViewById(R.id.package_header_avatar)
    private val authorView: TextView = itemView.findViewById(R.id.package_header_author)
    private val subtitleView: TextView = itemView.findViewById(R.id.package_header_subtitle)

    /**
     * Set by bind. The author container must not be clicked before the first bind, because reading
     * an unset lateinit property throws.
     */
    private lateinit var packageHeader: PackageHeaderItem

    init {
        authorContainer.setOnClickListener {
            // A null author link makes the click do nothing.
            packageHeader.authorLink?.let { authorSectionLink ->
                actionHandler.onAuthorClick(authorSectionLink) }
        }
    }

    override fun bind(packageItem: PackageItem) {
        // The cast throws ClassCastException if this holder is handed any other PackageItem
        // subtype.
        packageHeader = packageItem as PackageHeaderItem
        val context = itemView.context

        // Visibility is set on both branches because a recycled holder keeps whatever the previous
        // bind left.
        if (packageHeader.image == null) {
            headerContainer.visibility = View.GONE
        } else {
            headerContainer.visibility = View.VISIBLE
            ImageLoader.with(context).load(packageHeader.image).into(headerImage)
        }

        titleView.text = packageHeader.title

        val authorImage = packageHeader.authorImage
        if (authorImage == null) {
            avatarView.visibility = View.GONE
        } else {
            avatarView.visibility = View.VISIBLE
            ImageLoader.with(context).newRequest()
                    .placeholder(R.drawable.avatar_default)
                    .load(authorImage)
                    .into(avatarView)
        }

        // The byline is built from the cover's legacy item with white link text; the remaining
        // arguments are passed as they stand.
        val legacyItem = packageHeader.coverItem.legacyItem
        val linkTextColor = RxUtil.getColor(context, R.color.white)
        val body = legacyItem.buildByline(context, linkTextColor, null, false, null)
        RxUtil.setText(authorView, body)
        RxUtil.setText(subtitleView, packageHeader.description)
    }
}
