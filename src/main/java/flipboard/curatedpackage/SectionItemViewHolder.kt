/*
 * Shows a section link entry in a package row. Views are found once at construction, taps on the
 * row and on the overflow button go to the FeedActionHandler, and bind loads the cover image,
 * title, optional avatar and author name. Both handlers read sectionItem at tap time, so bind must
 * have set it before any tap.
 */
package flipboard.curatedpackage

import flipboard.curatedpackage.SectionFeedController.FeedActionHandler
import android.view.View
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.toolbox.setTextOrHide
import flipboard.util.ImageManager

class SectionItemViewHolder(
        itemView: View,
        listener: FeedActionHandler
) : PackageViewHolder(itemView) {
    private val sectionImage: FLMediaView = itemView.findViewById(R.id.package_item_section_image)
    private val overflowButton: View = itemView.findViewById(R.id.package_item_section_overflow)
    private val titleView: TextView = itemView.findViewById(R.id.package_item_section_title)
    private val avatarView: FLMediaView = itemView.findViewById(R.id.package_item_section_avatar)
    private val authorView: TextView = itemView.findViewById(R.id.package_item_section_author)

    private lateinit var sectionItem: SectionPackageItem

    init {
        itemView.setOnClickListener { listener.onItemClick(sectionItem.item, itemView) }
        overflowButton.setOnClickListener { button ->
            val legacyItem = sectionItem.item.legacyItem
            listener.onOverflowClick(legacyItem, button, itemView)
        }
    }

    override fun bind(packageItem: PackageItem) {
        sectionItem = packageItem as SectionPackageItem
        val context = itemView.context
        ImageManager.with(context).load(sectionItem.image).into(sectionImage)
        titleView.text = sectionItem.title
        val authorImage = sectionItem.authorImage
        // Visibility is set in both branches, so a recycled row never keeps the avatar state of
        // the item it showed before.
        if (authorImage == null) {
            avatarView.visibility = View.GONE
        } else {
            avatarView.visibility = View.VISIBLE
            // The default avatar drawable is shown as a placeholder until the author image loads.
            ImageManager.with(context).asBitmap().placeholder(R.drawable.avatar_default).load(authorImage).into(avatarView)
        }
        setTextOrHide(authorView, sectionItem.authorName)
    }
}
