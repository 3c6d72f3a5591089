package flipboard.util

import android.content.Context
import flipboard.app.R

/** Links to the app's own web pages. */
object FlipboardLinks {
    /** Opens the app's web site. */
    @JvmStatic
    fun open(context: Context) {
        ActivityUtils.openWebPage(context, null, context.getString(R.string.app_website_url), "about")
    }
}
