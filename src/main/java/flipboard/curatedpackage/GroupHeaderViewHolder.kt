/*
 * Shows a group header row. The title is always set, and the subtitle is filled from the
 * description through setTextOrHide, which handles an absent description.
 */
package flipboard.curatedpackage

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.toolbox.setTextOrHide

class GroupHeaderViewHolder(parent: ViewGroup) : PackageViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.package_group_header, parent, false)
) {
    private val titleView = itemView.findViewById<TextView>(R.id.package_group_header_title)
    private val subtitleView = itemView.findViewById<TextView>(R.id.package_group_header_subtitle)

    override fun bind(packageItem: PackageItem) {
        // The cast throws ClassCastException on any other row type. The adapter only pairs this
        // holder with view type 2, which belongs to GroupHeaderItem.
        packageItem as GroupHeaderItem
        titleView.text = packageItem.title
        subtitleView.setTextOrHide(packageItem.description)
    }
}
