/*
 * A single row in the favorites reorder list: it inflates its own layout and then measures and
 * positions its five child views by hand. onMeasure first measures the image, title icon, remove
 * button and reorder handle, adding up their widths with margins. It then measures the title text
 * last, against only the width those four leave over. onLayout places the image, title and icon
 * from the start edge. It then jumps to the opposite edge and places the handle and then the
 * remove button, and both passes are mirrored when the layout direction is RTL.
 */
package flipboard.gui.board

import flipboard.resources.R
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import flipboard.gui.MeasuringLayout
import flipboard.gui.bindView
import flipboard.toolbox.RxUtil

internal class FavoritesReorderItemView(context: Context) : MeasuringLayout(context) {
    val itemImageView: ImageView by bindView(R.id.favorites_reorder_item_image)
    val titleTextView: TextView by bindView(R.id.favorites_reorder_item_title_text)
    val titleIconView: View by bindView(R.id.favorites_reorder_item_title_icon)
    val removeButton: View by bindView(R.id.favorites_remove_icon)
    val reorderHandleView: View by bindView(R.id.favorites_reorder_icon)

    init {
        inflate(context, R.layout.favorites_reorder_item_view, this)
        setBackgroundColor(RxUtil.getColor(context, R.color.background_light))
    }

    /**
     * The running usedWidth sum is the total horizontal space, margins included, that the four
     * fixed controls take before the title is measured.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var usedWidth = 0

        measureChildView(itemImageView, widthMeasureSpec, heightMeasureSpec)
        usedWidth += MeasuringLayout.getMeasuredWidthWithMargins(itemImageView)
        measureChildView(titleIconView, widthMeasureSpec, heightMeasureSpec)
        usedWidth += MeasuringLayout.getMeasuredWidthWithMargins(titleIconView)
        measureChildView(removeButton, widthMeasureSpec, heightMeasureSpec)
        usedWidth += MeasuringLayout.getMeasuredWidthWithMargins(removeButton)
        measureChildView(reorderHandleView, widthMeasureSpec, heightMeasureSpec)
        usedWidth += MeasuringLayout.getMeasuredWidthWithMargins(reorderHandleView)

        // usedWidth goes in as the width already used, so the title can only take what is left.
        // For example, on a 400px row where the other four use 300px, the title is measured
        // against at most 100px.
        measureChildWithMargins(titleTextView, widthMeasureSpec, usedWidth, heightMeasureSpec, 0)
    }

    override fun onLayout(
            changed: Boolean,
            left: Int, top: Int,
            right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top
        val rightToLeft = layoutDirection == View.LAYOUT_DIRECTION_RTL

        // In RTL the first pass starts at the right edge (width) rather than 0; each layoutChild
        // return value is added to move the edge along for the next child.
        var startEdge = if (rightToLeft) width else 0

        startEdge += MeasuringLayout.layoutChild(itemImageView, startEdge, 0, height, Gravity.CENTER_VERTICAL, rightToLeft)
        startEdge += MeasuringLayout.layoutChild(titleTextView, startEdge, 0, height, Gravity.CENTER_VERTICAL, rightToLeft)
        startEdge += MeasuringLayout.layoutChild(titleIconView, startEdge, 0, height, Gravity.CENTER_VERTICAL, rightToLeft)
        // The second pass restarts at the opposite edge, so the reorder handle sits at the far end
        // and the remove button sits just inside it.
        startEdge = if (rightToLeft) 0 else width
        startEdge += MeasuringLayout.layoutChildFromEnd(reorderHandleView, startEdge, height, rightToLeft)
        startEdge += MeasuringLayout.layoutChildFromEnd(removeButton, startEdge, height, rightToLeft)
    }

}
