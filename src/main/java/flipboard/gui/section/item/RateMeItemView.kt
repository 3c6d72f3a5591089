package flipboard.gui.section.item

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import flipboard.app.R
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.util.HappyUserTracker
import flipboard.util.Log

/**
 * Asks the reader to rate the app: "rate" opens the configured rating page (AppRatingURL), "no
 * thanks" puts the prompt away; either answer is kept. Its texts are the layout's own
 * (rate_me_title, rate_me_text): the synthetic item carries none.
 */
class RateMeItemView(context: Context, attrs: AttributeSet?) : BasicItemView(context, attrs) {
    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<View>(R.id.rate_me_rate).setOnClickListener {
            AppSettings.getSettings().AppRatingURL?.let { url ->
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: ActivityNotFoundException) {
                    Log.main.warn("no app opens the rating page %s", url)
                }
            }
            dismiss(HappyUserTracker.yesValue)
        }
        findViewById<View>(R.id.rate_me_dismiss).setOnClickListener { dismiss(HappyUserTracker.noValue) }
    }

    /** Puts the prompt away and keeps the answer, so the start-up check does not ask again. */
    private fun dismiss(answer: String) {
        FlipboardManager.sharedPrefs().edit().putString(HappyUserTracker.rateStateKey, answer).apply()
        findViewById<View>(R.id.rate_me_buttons).visibility = View.GONE
        findViewById<TextView>(R.id.rate_me_title).setText(R.string.rate_me_thanks)
        findViewById<View>(R.id.rate_me_text).visibility = View.GONE
    }
}
