package flipboard.gui.section.item

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import flipboard.app.R

/**
 * Asks the reader to rate the app: "rate" opens the app's store page, "no thanks" puts the
 * prompt away. Its texts are the layout's own (rate_me_title, rate_me_text): the synthetic item
 * carries none.
 */
class RateMeItemView(context: Context, attrs: AttributeSet?) : BasicItemView(context, attrs) {
    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<View>(R.id.rate_me_rate).setOnClickListener {
            val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName))
            try {
                context.startActivity(store)
            } catch (e: ActivityNotFoundException) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.packageName)))
            }
            dismiss()
        }
        findViewById<View>(R.id.rate_me_dismiss).setOnClickListener { dismiss() }
    }

    private fun dismiss() {
        findViewById<View>(R.id.rate_me_buttons).visibility = View.GONE
        findViewById<TextView>(R.id.rate_me_title).setText(R.string.rate_me_thanks)
        findViewById<View>(R.id.rate_me_text).visibility = View.GONE
    }
}
