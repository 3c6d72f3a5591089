/*
 * Shows a slider for picking a page, with "1" on the left, the page count on the right and an
 * audio button at the end. The slider's progress is a 0-based page index from 0 to the page count
 * minus one; setNumberOfPages sets that range, and setPosition moves within it. Only moves made by
 * the user's touch reach the OnScrubListener, so the owner can call setPosition as pages flip
 * without getting its own position echoed back.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import flipboard.app.R

/**
 * A bar under the section's pages for jumping through them: the first page's number, a slider and
 * the page count, plus a button for the audio player.
 */
class SectionScrubber @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        LinearLayout(context, attrs) {

    /**
     * Receives the slider's progress, which is a 0-based page index.
     */
    interface OnScrubListener {
        fun onScrub(page: Int)
    }

    private val leftLabel = TextView(context)
    private val seekBar = SeekBar(context)
    private val rightLabel = TextView(context)
    private val audioControl = ImageView(context)
    private var listener: OnScrubListener? = null
    private var numberOfPages = 0

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        leftLabel.text = "1"
        audioControl.setImageResource(R.drawable.ic_audio_control)
        addView(leftLabel, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // Zero width with a weight of 1 lets the slider take all the room the labels and the
        // button leave.
        addView(seekBar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(rightLabel, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(audioControl, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress set through setPosition is filtered out here, because it is not from
                // the user.
                if (fromUser) {
                    listener?.onScrub(progress)
                }
            }

            override fun onStartTrackingTouch(bar: SeekBar) {}

            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
        // Starts with no pages: the slider max is 0 and the right label shows "0".
        setNumberOfPages(0)
    }

    fun setScrubberListener(listener: OnScrubListener?) {
        this.listener = listener
    }

    fun setLeftLabelClick(listener: OnClickListener) {
        leftLabel.setOnClickListener(listener)
    }

    fun setRightLabelClick(listener: OnClickListener) {
        rightLabel.setOnClickListener(listener)
    }

    fun setAudioControlClickListener(listener: OnClickListener) {
        audioControl.setOnClickListener(listener)
    }

    fun setNumberOfPages(pages: Int) {
        numberOfPages = pages
        // Example: 10 pages give a max of 9; 0 pages clamp to 0 rather than -1.
        seekBar.max = (pages - 1).coerceAtLeast(0)
        rightLabel.text = pages.toString()
    }

    /** Moves the slider to [position] without telling the listener. */
    fun setPosition(position: Int) {
        // Example: with 10 pages, 12 becomes 9 and -3 becomes 0.
        seekBar.progress = position.coerceIn(0, (numberOfPages - 1).coerceAtLeast(0))
    }
}
