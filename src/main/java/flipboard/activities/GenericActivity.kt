/*
 * Hosts one presenter-supplied view under a toolbar, with the presenter chosen by the integer
 * "extra_type" intent extra. onCreate picks the presenter first, then sets the layout, titles the
 * toolbar from the presenter's subtitle and adds the presenter's view to the container. Later
 * result callbacks and the page name are forwarded to that same presenter. An unknown type is
 * reported and replaced by a presenter that shows an empty layout, so the screen still opens.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.firebase.perf.metrics.AppStartTrace
import flipboard.gui.actionbar.FLToolbar
import flipboard.resources.R
import flipboard.util.ErrorReporter

class GenericActivity : FlipboardActivity() {

    /**
     * Null only until onCreate assigns it; the null-safe calls below fall back while it is absent.
     */
    private var presenter: GenericPresenter? = null

    interface GenericPresenter {
        fun getTag(): String

        fun getView(): View

        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

        fun getSubtitle(): String
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.GenericActivity")
        super.onCreate(savedInstanceState)

        val intent = getIntent()
        // Type 0 is the only known value; a missing extra reads as -1 and takes the error branch.
        presenter = when (intent.getIntExtra("extra_type", -1)) {
            0 -> ChangePasswordController(this)
            else -> {
                ErrorReporter.report(IllegalArgumentException("Invalid presenter type for GenericActivity"), null)
                object : GenericPresenter {
                    @SuppressLint("InflateParams")
                    private val inflatedView: View = LayoutInflater.from(this@GenericActivity).inflate(R.layout.generic_empty, null)

                    override fun getTag(): String = "empty_generic_presenter"

                    override fun getView(): View = inflatedView

                    override fun getSubtitle(): String = ""

                    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
                }
            }
        }

        setContentView(R.layout.fragment_container_with_toolbar)

        val toolbar = findViewById<FLToolbar>(R.id.toolbar)
        this.setSupportActionBar(toolbar)
        // A blank subtitle, such as the fallback presenter's empty string, leaves the toolbar's
        // title as it was.
        val subtitle = presenter!!.getSubtitle()
        if (!subtitle.isBlank()) {
            toolbar.title = subtitle
        }
        hasContentView = true

        // Must follow setContentView, since the container exists only in that layout.
        findViewById<ViewGroup>(R.id.fragment_container).addView(presenter!!.getView())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter?.onActivityResult(requestCode, resultCode, data)
    }

    override fun getPageName(): String {
        // The fallback name applies only while presenter is still null.
        return presenter?.getTag() ?: "unknown_generic"
    }

    public override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.GenericActivity")
        super.onResume()
    }

    public override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.GenericActivity")
        super.onStart()
    }
}
