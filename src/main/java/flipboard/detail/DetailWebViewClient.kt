/*
 * Shows a loading indicator when a detail page starts loading and hides it when loading finishes
 * or fails, logging each event. It delegates the hiding to DetailWebItemView.hideLoadingIndicator.
 */
package flipboard.detail

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.animation.AnimationUtils
import android.webkit.WebView
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.util.FLWebViewClient
import flipboard.util.LayoutDirections

internal class DetailWebViewClient(context: Context,
                                  val detailView: DetailWebItemView,
                                  val activity: FlipboardActivity
): FLWebViewClient(context, null) {

    override fun onLoadResource(view: WebView, url: String?) {
        logger.debug("load resource %s", url)
        super.onLoadResource(view, url)
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        logger.debug("page started %s", url)
        super.onPageStarted(view, url, favicon)
        LayoutDirections.check("WebDetailView:showLoadingIndicator")
        // Tablets use the text loading indicator and phones the progress bar, matching the views
        // hideLoadingIndicator later handles.
        val indicator = if (FlipboardManager.instance.isTablet) detailView.loadingIndicator else detailView.progressBar

        // Fades in only when hidden, so repeated page starts do not restart the animation.
        if (indicator != null && indicator.visibility != View.VISIBLE) {
            val anim = AnimationUtils.loadAnimation(detailView.context, android.R.anim.fade_in)
            indicator.startAnimation(anim)
            indicator.visibility = View.VISIBLE
        }
    }

    override fun onPageFinished(view: WebView, url: String?) {
        logger.debug("page finished %s", url)
        super.onPageFinished(view, url)
        // Both completion and error hide the indicator, so a failed load does not leave it
        // showing.
        detailView.hideLoadingIndicator()
    }

    override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
        logger.debug("page error %s - %s - %s", errorCode, description, failingUrl)
        super.onReceivedError(view, errorCode, description, failingUrl)
        detailView.hideLoadingIndicator()
    }
}
