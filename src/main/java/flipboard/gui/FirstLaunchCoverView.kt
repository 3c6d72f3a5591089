/*
 * Lays out a first-launch brand screen that fills the space it is given: a square top area a full
 * width tall, in rows a third of the width high, then a header, a subheader and a continue button
 * at the bottom. onMeasure shrinks the two texts until they fit between that square area and the
 * button. If they still do not fit, it switches to a compact layout that hides the row shapes and
 * shows white full-size text over a full-height background. onMeasure records this choice in
 * compactLayout, and onLayout reads it to decide which views to stack.
 */
package flipboard.gui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.resources.R

class FirstLaunchCoverView(context: Context) : MeasuringLayout(context) {

    private val backgroundView by bindView<View>(R.id.first_launch_cover_background)
    private val secondRowSquareView by bindView<View>(R.id.first_launch_cover_2nd_row_square)
    private val thirdRowRectangleView by bindView<View>(R.id.first_launch_cover_3rd_row_rectangle)
    private val bottomAreaView by bindView<View>(R.id.first_launch_cover_bottom_area)
    private val logoView by bindView<ImageView>(R.id.first_launch_cover_logo)
    private val headerView by bindView<TextView>(R.id.first_launch_cover_header)
    private val subheaderView by bindView<TextView>(R.id.first_launch_cover_subheader)
    val continueButton by bindView<IconButton>(R.id.first_launch_cover_continue)
    private val colorWhite by bindColor(R.color.white)
    private val colorBlack by bindColor(R.color.true_black)

    /**
     * Set on every onMeasure pass and read by onLayout, so layout always follows the most recent
     * measurement.
     */
    private var compactLayout: Boolean = false

    init {
        LayoutInflater.from(context).inflate(R.layout.first_launch_cover_brand, this)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val maxHeight = View.MeasureSpec.getSize(heightMeasureSpec)

        measureView(continueButton, widthMeasureSpec, heightMeasureSpec)
        val continueButtonHeight = measuredHeightOf(continueButton)
        // Room left for the texts once the square area and the button are taken away; for example
        // a 1080 by 1920 space with a 150-tall button leaves 1920 - 1080 - 150 = 690.
        val spaceLeftBelowThirdRow = maxHeight - maxWidth - continueButtonHeight

        // Shrink the texts step by step until they fit below the square area
        var counter = 8
        var headerFontSizeSp = 46F
        var subheaderFontSizeSp = 18F
        // The first pass always measures at 46 and 18. Sizes drop only after measuring, so the
        // exit test checks the sizes just measured. With at most 8 passes, the smallest sizes
        // tried are 32 and 11.
        do {
            headerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, headerFontSizeSp)
            subheaderView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, subheaderFontSizeSp)
            measureView(headerView, widthMeasureSpec, heightMeasureSpec)
            measureView(subheaderView, widthMeasureSpec, heightMeasureSpec)
            headerFontSizeSp -= 2F
            subheaderFontSizeSp -= 1F
            counter--
        } while (counter > 0 && measuredHeightOf(headerView) + measuredHeightOf(subheaderView) > spaceLeftBelowThirdRow)

        // True when the loop stopped because the texts fit. False when all 8 passes ran out with
        // the texts still too tall, which selects the compact layout.
        val textNeedsLessSpaceThanAvailable = maxHeight >= maxWidth + continueButtonHeight + measuredHeightOf(headerView) + measuredHeightOf(subheaderView)
        compactLayout = !textNeedsLessSpaceThanAvailable

        // Row height of the square area; 1080 wide gives 360, so the square is 360 by 360 and the
        // rectangle 720 by 360.
        val margin = maxWidth / 3
        if (textNeedsLessSpaceThanAvailable) {
            secondRowSquareView.visibility = View.VISIBLE
            secondRowSquareView.layoutParams.width = margin
            secondRowSquareView.layoutParams.height = margin
            measureView(secondRowSquareView, widthMeasureSpec, heightMeasureSpec)

            thirdRowRectangleView.visibility = View.VISIBLE
            thirdRowRectangleView.layoutParams.width = margin * 2
            thirdRowRectangleView.layoutParams.height = margin
            measureView(thirdRowRectangleView, widthMeasureSpec, heightMeasureSpec)

            bottomAreaView.visibility = View.VISIBLE
            bottomAreaView.layoutParams.width = maxWidth
            // Covers everything below the square area.
            bottomAreaView.layoutParams.height = maxHeight - maxWidth
            measureView(bottomAreaView, widthMeasureSpec, heightMeasureSpec)

            headerView.setTextColor(colorBlack)
            subheaderView.setTextColor(colorBlack)
        } else {
            // The shrunk sizes are dropped here: compact mode re-measures both texts at full size,
            // since they no longer share space with the rows.
            secondRowSquareView.visibility = View.GONE
            thirdRowRectangleView.visibility = View.GONE
            bottomAreaView.visibility = View.GONE

            headerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 46F)
            subheaderView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F)
            measureView(headerView, widthMeasureSpec, heightMeasureSpec)
            measureView(subheaderView, widthMeasureSpec, heightMeasureSpec)

            headerView.setTextColor(colorWhite)
            subheaderView.setTextColor(colorWhite)
        }
        backgroundView.layoutParams.width = maxWidth
        // Only the square area in the normal layout; the whole height in compact mode.
        backgroundView.layoutParams.height = if (textNeedsLessSpaceThanAvailable) maxWidth else maxHeight
        measureView(backgroundView, widthMeasureSpec, heightMeasureSpec)

        // The logo gets an exact height of a third of a row, 120 for a 360 row.
        logoView.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(margin / 3, View.MeasureSpec.EXACTLY))

        setMeasuredDimension(maxWidth, maxHeight)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val leftWithPadding = paddingLeft
        val rightWithPadding = r - l - paddingRight
        var anchorY = paddingTop

        placeView(backgroundView, anchorY, leftWithPadding, rightWithPadding, Gravity.CENTER_HORIZONTAL)

        // The logo is centered vertically within the first row
        val margin = (rightWithPadding - leftWithPadding) / 3
        // Centers the logo inside the first row; a 360 row with a 120 logo puts it 120 below the
        // top.
        val logoTop = anchorY + (margin - measuredHeightOf(logoView)) / 2
        placeView(logoView, logoTop, leftWithPadding, rightWithPadding, Gravity.CENTER_HORIZONTAL)
        anchorY += margin

        // Each row is advanced past by the value placeView returns. The bottom area is drawn
        // without advancing, so the texts share its space; in compact mode anchorY stays just
        // below the first row.
        if (!compactLayout) {
            anchorY += placeView(secondRowSquareView, anchorY, leftWithPadding, rightWithPadding, Gravity.RIGHT)

            anchorY += placeView(thirdRowRectangleView, anchorY, leftWithPadding, rightWithPadding, Gravity.RIGHT)

            placeView(bottomAreaView, anchorY, leftWithPadding, rightWithPadding, Gravity.CENTER_HORIZONTAL)
        }

        // The texts are centered in the gap between anchorY and the top of the button, which sits
        // on the bottom padding edge.
        val bottomRectHeight = b - t - paddingBottom - anchorY
        val continueButtonHeight = placeViewAbove(continueButton, b - t - paddingBottom, leftWithPadding, rightWithPadding, Gravity.CENTER_HORIZONTAL)
        val spaceLeftBelowRect = bottomRectHeight - continueButtonHeight
        val contentHeight = measuredHeightOf(headerView) + measuredHeightOf(subheaderView)
        val topSpace = (spaceLeftBelowRect - contentHeight) / 2
        anchorY += topSpace

        anchorY += placeView(headerView, anchorY, leftWithPadding, rightWithPadding, Gravity.CENTER_HORIZONTAL)

        placeView(subheaderView, anchorY, leftWithPadding, rightWithPadding, Gravity.CENTER_HORIZONTAL)
    }
}
