package flipboard.gui.section.header

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.service.FlipboardManager

/**
 * A banner over a section asking the user to confirm their email address. Once dismissed it stays
 * hidden until [reset], which the verify-email link calls.
 */
class ConfirmEmailHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        LinearLayout(context, attrs) {

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val message = TextView(context)
        message.setText(R.string.confirm_email_header_title)
        addView(message, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        val dismiss = ImageView(context)
        dismiss.setImageResource(R.drawable.ic_close)
        dismiss.setOnClickListener {
            FlipboardManager.instance.sharedPreferences.edit().putBoolean(PREF_DISMISSED, true).apply()
            visibility = GONE
        }
        addView(dismiss, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        visibility = if (isDismissed()) GONE else VISIBLE
    }

    companion object {
        private const val PREF_DISMISSED = "confirm_email_header_dismissed"

        private fun isDismissed() = FlipboardManager.instance.sharedPreferences.getBoolean(PREF_DISMISSED, false)

        /** Shows the banner again wherever it is used. */
        @JvmStatic
        fun reset() {
            FlipboardManager.instance.sharedPreferences.edit().remove(PREF_DISMISSED).apply()
        }
    }
}
