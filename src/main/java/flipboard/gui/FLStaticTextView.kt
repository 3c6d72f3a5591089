/*
 * Measures its text normally, then, when a block is set, splits the text into two static layouts.
 * The lines that fit beside the block use a narrowed width and the rest use the full width, and
 * the view draws both itself instead of the text view's own layout. setBlock stores the block and
 * asks for a new measure, onMeasure rebuilds both layouts, and getLineCount and onDraw read them.
 * With no block both layouts are null and plain text view behaviour applies.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.support.v7.widget.AppCompatTextView
import android.text.Layout
import android.text.StaticLayout
import android.util.AttributeSet
import java.util.Locale

/**
 * A text view whose text can flow around a block (an image) in one of its top corners: the lines
 * beside the block are narrower, the ones below it full width.
 */
class FLStaticTextView : AppCompatTextView, FLTextIntf {
    enum class BlockType { NONE, TOP_LEFT, TOP_RIGHT }

    private var blockType = BlockType.NONE
    private var blockWidth = 0
    private var blockHeight = 0
    private var besideLayout: StaticLayout? = null
    private var belowLayout: StaticLayout? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /** Shows [text] in [language] (a language tag such as "ja"; null: the device's). */
    fun setText(text: CharSequence?, language: String?) {
        textLocale = if (language.isNullOrBlank()) Locale.getDefault() else Locale.forLanguageTag(language)
        setText(text)
    }

    /** The text size, in whole units of [unit] (TypedValue.COMPLEX_UNIT_...). */
    fun setTextSizeInt(unit: Int, size: Int) {
        setTextSize(unit, size.toFloat())
    }

    /** Leaves a [width] x [height] block free in the given corner; [BlockType.NONE] drops it. */
    fun setBlock(type: BlockType, width: Int, height: Int) {
        blockType = type
        // Negative sizes become 0, and a zero side makes hasBlock false, so the text lays out as
        // normal.
        blockWidth = Math.max(0, width)
        blockHeight = Math.max(0, height)
        requestLayout()
        invalidate()
    }

    private fun hasBlock() = blockType != BlockType.NONE && blockWidth > 0 && blockHeight > 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (!hasBlock()) {
            besideLayout = null
            belowLayout = null
            return
        }
        val fullWidth = Math.max(0, measuredWidth - paddingLeft - paddingRight)
        // Example: 400 px of content and a 120 px block leave 280 px for the lines beside it.
        val narrowWidth = Math.max(0, fullWidth - blockWidth)
        val content = text ?: ""
        val beside = newLayout(content, 0, content.length, narrowWidth)
        // the lines that fit beside the block
        var lines = 0
        // Counts the lines whose bottom stays within the block height. With 40 px lines and a 100
        // px block, two fit, since the third ends at 120.
        while (lines < beside.lineCount && beside.getLineBottom(lines) <= blockHeight) {
            lines++
        }
        // The character where the beside lines end. The rest is laid out again at full width, so
        // its line breaks may differ from the narrow trial layout.
        val split = if (lines == 0) 0 else beside.getLineEnd(lines - 1)
        besideLayout = if (lines == 0) null else newLayout(content, 0, split, narrowWidth)
        belowLayout = if (split < content.length) newLayout(content, split, content.length, fullWidth) else null
        // The text below starts under the block even when the beside lines are shorter than the
        // block. With no text below, only the beside lines count.
        val textHeight = Math.max(besideLayout?.height ?: 0, if (belowLayout != null) blockHeight else 0) + (belowLayout?.height ?: 0)
        val wanted = textHeight + paddingTop + paddingBottom
        val height = when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.EXACTLY -> MeasureSpec.getSize(heightMeasureSpec)
            MeasureSpec.AT_MOST -> Math.min(wanted, MeasureSpec.getSize(heightMeasureSpec))
            else -> wanted
        }
        setMeasuredDimension(measuredWidth, height)
    }

    private fun newLayout(content: CharSequence, start: Int, end: Int, width: Int): StaticLayout {
        return StaticLayout.Builder.obtain(content, start, end, paint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
                .setIncludePad(includeFontPadding)
                .build()
    }

    override fun getLineCount(): Int {
        if (besideLayout == null && belowLayout == null) {
            return super.getLineCount()
        }
        return (besideLayout?.lineCount ?: 0) + (belowLayout?.lineCount ?: 0)
    }

    override fun onDraw(canvas: Canvas) {
        if (besideLayout == null && belowLayout == null) {
            super.onDraw(canvas)
            return
        }
        paint.color = currentTextColor
        paint.drawableState = drawableState
        canvas.save()
        // A left block shifts the beside lines right by its width; a right block just leaves their
        // right side empty.
        canvas.translate(paddingLeft.toFloat() + if (blockType == BlockType.TOP_LEFT) blockWidth else 0, paddingTop.toFloat())
        besideLayout?.draw(canvas)
        canvas.restore()
        belowLayout?.let {
            canvas.save()
            // Matches the height used in onMeasure, so the text below starts under both the beside
            // lines and the block.
            canvas.translate(paddingLeft.toFloat(), paddingTop.toFloat() + Math.max(besideLayout?.height ?: 0, blockHeight))
            it.draw(canvas)
            canvas.restore()
        }
    }
}
