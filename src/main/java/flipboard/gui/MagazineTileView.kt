/*
 * Inflates the magazine_tile layout into this FrameLayout and keeps references to its cover image,
 * texts and icons, so callers can fill a tile without looking views up again.
 */
package flipboard.gui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import flipboard.res.R

/**
 * A magazine in a grid: its cover image with the title, a subtitle and small icons on top.
 */
class MagazineTileView(context: Context) : FrameLayout(context) {
    /**
     * The layout's magazine_tile_image must be an FLMediaView for this lookup to fit.
     */
    val backgroundImageView: FLMediaView
    val titleTextView: TextView
    val subtitleTextView: TextView
    val privateIconView: View
    val typeIconView: ImageView
    val optionsIconView: View

    init {
        // Inflation attaches the layout's views to this frame, so the lookups below search only
        // within this tile.
        LayoutInflater.from(context).inflate(R.layout.magazine_tile, this)
        backgroundImageView = findViewById(R.id.magazine_tile_image)
        titleTextView = findViewById(R.id.magazine_tile_title)
        subtitleTextView = findViewById(R.id.magazine_tile_subtitle)
        privateIconView = findViewById(R.id.magazine_tile_private_icon)
        typeIconView = findViewById(R.id.magazine_tile_type_icon)
        optionsIconView = findViewById(R.id.magazine_tile_options)
    }
}
