/*
 * Inflates one web detail page and loads the item's URL into its web view. A DetailWebViewClient
 * drives the loading indicator through hideLoadingIndicator. On phones a ProgressChromeClient
 * animates the progress bar. DetailViewActivity reads webView and lastClickTime to handle back
 * presses.
 */
package flipboard.detail

import android.annotation.SuppressLint
import android.view.View
import android.view.animation.AnimationUtils
import android.webkit.WebSettings
import android.widget.FrameLayout
import android.widget.ProgressBar
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLWebView
import flipboard.gui.actionbar.FLToolbar
import flipboard.item.WebDetailItem
import flipboard.service.FlipboardManager
import flipboard.toolbox.RxUtil

/**
 * Can only be built from code with an activity and an item, not inflated from XML.
 */
@SuppressLint("ViewConstructor")
class DetailWebItemView(activity: FlipboardActivity, item: WebDetailItem) : FrameLayout(activity) {

    private val layoutId: Int
    /**
     * Always true; it is passed to the web view client as useLocalContent.
     */
    private val enabled: Boolean
    private val toolbar: FLToolbar
    internal val webView: FLWebView

    /**
     * Nullable because the inflated layout may lack these views. DetailWebViewClient uses
     * loadingIndicator on tablets and progressBar otherwise.
     */
    internal val loadingIndicator: View?
    internal val progressBar: ProgressBar?

    internal var lastClickTime: Long = 0

    init {
        enabled = true
        // Tablet and phone layouts differ, so every findViewById below depends on this choice.
        layoutId = if (FlipboardManager.instance.isTablet) R.layout.detail_item_web_tablet else R.layout.detail_item_web
        View.inflate(getContext(), layoutId, this)
        toolbar = findViewById(R.id.toolbar)
        toolbar.setBackgroundColor(RxUtil.getColor(toolbar.context, R.color.white))
        webView = findViewById(R.id.web_preview)
        with(webView.settings) {
            setBuiltInZoomControls(true)
            setSupportZoom(true)
            setDisplayZoomControls(false)
            setLoadWithOverviewMode(true)
            setUseWideViewPort(true)
            setPluginState(WebSettings.PluginState.ON)
            setSupportMultipleWindows(true)
        }
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY

        val webViewClient = DetailWebViewClient(activity, this, activity)
        webViewClient.useLocalContent = enabled
        webView.webViewClient = webViewClient

        loadingIndicator = findViewById(R.id.loading_indicator_with_text)
        progressBar = findViewById(R.id.web_loading_progress)

        // A progress chrome client is installed only when the layout has a progress bar.
        progressBar?.let {
            webView.webChromeClient = ProgressChromeClient(it)
        }

        // Loading starts last, after both clients are set, so they receive the first page events.
        webView.loadUrl(item.url)
    }

    /**
     * Runs when the pager removes this page, halting any load still in flight.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stop loading any pending web content
        webView.stopLoading()
    }

    internal fun hideLoadingIndicator() {
        // Posted to the main thread because the web view client callbacks call this.
        FlipboardManager.instance.runOnMainThread(Runnable {
            // Resets the bar on every layout; only tablets also fade out the loading indicator.
            progressBar?.setProgress(0)

            val loading = loadingIndicator
            if (FlipboardManager.instance.isTablet
                    && loading != null && loading.visibility == View.VISIBLE) {
                val anim = AnimationUtils.loadAnimation(context, android.R.anim.fade_out)
                loading.startAnimation(anim)
                val durationMillis = anim.duration
                // GONE is set after the fade's own duration, so the view disappears once the
                // animation has played.
                FlipboardManager.instance.postDelayed(durationMillis, Runnable {
                    loading.visibility = View.GONE
                })
            }
        })
    }
}
