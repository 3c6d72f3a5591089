/*
 * Inflates the package_item_action_bar layout into a vertical LinearLayout and exposes its title,
 * description and two buttons, so callers set the texts and click handlers themselves.
 */
package flipboard.gui

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.res.R

/**
 * A bar with a title, a description and two action buttons (accept / not now) under a cover.
 */
class InviteActionBar(context: Context) : LinearLayout(context) {
    val titleTextView: TextView
    val descriptionTextView: TextView
    /**
     * The buttons are IconButtons, so callers can show loading text on them while an action runs.
     */
    val actionButtonPrimary: IconButton
    val actionButtonSecondary: IconButton

    init {
        orientation = VERTICAL
        // The lookups below work only after this inflation, and each id must exist in the layout
        // with a matching view type.
        LayoutInflater.from(context).inflate(R.layout.package_item_action_bar, this)
        titleTextView = findViewById(R.id.package_item_action_bar_title)
        descriptionTextView = findViewById(R.id.package_item_action_bar_description)
        actionButtonPrimary = findViewById(R.id.package_item_action_bar_primary)
        actionButtonSecondary = findViewById(R.id.package_item_action_bar_secondary)
    }
}
