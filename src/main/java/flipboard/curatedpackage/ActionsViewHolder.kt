/*
 * Shows the share and flip button row. Each button is wired once, when the holder is created, to
 * the shared action handler. The row holds no per-item data, so binding does nothing.
 */
package flipboard.curatedpackage

import flipboard.curatedpackage.SectionFeedController.FeedActionHandler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.core.R

class ActionsViewHolder(parent: ViewGroup, private val actionHandler: FeedActionHandler) : PackageViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.package_actions, parent, false)
) {
    init {
        itemView.findViewById<View>(R.id.package_actions_share).setOnClickListener { actionHandler.onShareClick() }
        itemView.findViewById<View>(R.id.package_actions_flip).setOnClickListener { actionHandler.onFlipClick() }
    }

    /**
     * Nothing depends on the item, so recycled holders need no rebinding.
     */
    override fun bind(packageItem: PackageItem) {}
}
