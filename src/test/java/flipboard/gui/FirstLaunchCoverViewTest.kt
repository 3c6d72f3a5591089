/*
 * Measures and lays out the cover at two exact sizes, checking that the second row of squares and
 * the header colour switch together when the height shrinks.
 */
package flipboard.gui

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.TextView
import flipboard.app.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The first-launch cover's layout rule: the square rows only where the texts still fit below them. */
@RunWith(RobolectricTestRunner::class)
class FirstLaunchCoverViewTest {
    @Test
    fun aScreenTooShortForTheRows_getsTheCompactCover() {
        val cover = FirstLaunchCoverView(Robolectric.buildActivity(Activity::class.java).setup().get())
        val row = cover.findViewById<View>(R.id.first_launch_cover_2nd_row_square)
        val header = cover.findViewById<TextView>(R.id.first_launch_cover_header)
        // EXACTLY specs make the cover take the given size, as a screen of that size would give
        // it, and the layout call then completes the pass.
        fun lay(width: Int, height: Int) {
            cover.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            cover.layout(0, 0, width, height)
        }
        lay(1080, 1920)
        assertEquals(View.VISIBLE, row.visibility)
        assertEquals(Color.BLACK, header.currentTextColor)
        // At 1080 by 1250 the rows no longer fit, so the row is hidden and the header turns white.
        // At 1080 by 1920 the row stayed visible and the text black.
        lay(1080, 1250)
        assertEquals(View.GONE, row.visibility)
        assertEquals(Color.WHITE, header.currentTextColor)
    }
}
