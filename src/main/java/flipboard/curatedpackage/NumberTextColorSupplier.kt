package flipboard.curatedpackage

import android.support.annotation.ColorRes
import android.support.v7.widget.RecyclerView
import flipboard.toolbox.getColor

/**
 * Resolves the colour of a row's number prefix from the holder's context, on first use (a lazy
 * initializer).
 */
class NumberTextColorSupplier(private val holder: RecyclerView.ViewHolder, @ColorRes private val colorRes: Int) : () -> Int {
    override fun invoke(): Int = getColor(holder.itemView.context, colorRes)
}
