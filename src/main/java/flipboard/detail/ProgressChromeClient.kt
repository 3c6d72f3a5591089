/*
 * Animates the progress bar toward each reported load progress over 200 ms, emptying it when
 * loading completes.
 */
package flipboard.detail

import android.animation.ObjectAnimator
import android.view.animation.LinearInterpolator
import android.webkit.WebView
import android.widget.ProgressBar
import flipboard.gui.FLWebChromeClient

class ProgressChromeClient(val progressBar: ProgressBar) : FLWebChromeClient() {
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        // 100 maps to 0, so a finished load animates the bar back to empty rather than leaving it
        // full.
        val progress = if (newProgress == 100) 0 else newProgress
        val progressAnim = ObjectAnimator.ofInt(progressBar, "progress", progress)
        progressAnim.run {
            duration = 200
            interpolator = LinearInterpolator()
            start()
        }
    }
}
