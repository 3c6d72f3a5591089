/*
 * Shows an intro row: the status text, plus the author name and description, each passed through
 * setTextOrHide. The author name's click listener is attached once, at creation. It reads
 * whichever item the latest bind stored, so recycled holders report the current row's author.
 */
package flipboard.curatedpackage

import flipboard.curatedpackage.SectionFeedController.FeedActionHandler
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.toolbox.setTextOrHide

class IntroViewHolder(parent: ViewGroup, actionHandler: FeedActionHandler) : PackageViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.package_item_intro, parent, false)
) {
    private val textView = itemView.findViewById<TextView>(R.id.package_item_intro_text)
    private val authorNameView = itemView.findViewById<TextView>(R.id.package_item_intro_author_name).apply {
        setOnClickListener {
            // A click does nothing when the current item has no author section link.
            introItem.authorSectionLink?.let { link -> actionHandler.onAuthorClick(link) }
        }
    }
    private val authorDescriptionView = itemView.findViewById<TextView>(R.id.package_item_intro_author_description)

    /**
     * Set by bind. A click on the author name before the first bind would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var introItem: IntroItem

    override fun bind(packageItem: PackageItem) {
        introItem = packageItem as IntroItem
        textView.text = introItem.text
        authorNameView.setTextOrHide(introItem.authorName)
        authorDescriptionView.setTextOrHide(introItem.authorDescription)
    }
}
