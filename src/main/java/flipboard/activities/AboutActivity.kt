/*
 * Shows the About screen with version, build number and udid, plus links to the terms of use,
 * privacy policy and licenses. It asks for an FCM token refresh but keeps the token and user id
 * views hidden. dispatchTouchEvent carries tapCount and the start point from one touch to the next
 * to detect a hidden three-touch gesture that opens a fixed link.
 */
package flipboard.activities

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.google.firebase.perf.metrics.AppStartTrace
import flipboard.app.R
import flipboard.fcm.FcmManager
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.toolbox.Format
import flipboard.util.ActivityUtils
import flipboard.util.LayoutDirections
import flipboard.util.FlipboardLinks
import kotlin.math.abs

class AboutActivity : FlipboardActivity() {
    // state of the hidden swipe gesture handled in dispatchTouchEvent
    private var tapCount = 0
    /**
     * Set on each press and compared on release to measure how far that touch moved.
     */
    private var touchStartX = 0f
    private var touchStartY = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.AboutActivity")
        super.onCreate(savedInstanceState)
        // If finish() was already called during super.onCreate, no views are inflated or bound.
        if (isFinishing) {
            return
        }
        setContentView(R.layout.about_screen)
        val flipboardVersion = findViewById<TextView>(R.id.about_flipboard_version)
        val flipboardCopyright = findViewById<TextView>(R.id.about_flipboard_copyright)
        val buildDate = findViewById<TextView>(R.id.about_build_date)
        val udidView = findViewById<TextView>(R.id.about_udid)
        val fcmTokenTextView = findViewById<TextView>(R.id.about_fcm_token)
        val userIdView = findViewById<TextView>(R.id.about_userid)
        val flipboardLogo = findViewById<View>(R.id.about_flipboard_logo)
        flipboardLogo.setOnClickListener { FlipboardLinks.open(this@AboutActivity) }
        val appTitle = getString(R.string.flipboard_app_title)
        flipboardVersion.text = Format.format("%s %s", appTitle, FlipboardManager.versionName())
        flipboardCopyright.text = Format.format("%s", getString(R.string.about_screen_copyright))

        val buildNumber = FlipboardManager.getBuildNumber()
        buildDate.text = "$buildNumber, store"
        val udid = flipboardManager.udid
        udidView.text = udid
        FcmManager.refreshToken()
        fcmTokenTextView.visibility = View.GONE;
        val userId = flipboardManager.user.userId
        userIdView.visibility = View.GONE
        val termsOfUse = findViewById<View>(R.id.about_terms_of_use)
        // Both URLs are read from the config at click time, and a null URL makes the click do
        // nothing.
        termsOfUse.setOnClickListener {
            val url = ConfigManager.getConfig().TermsOfUseURLString
            if (url != null) {
                ActivityUtils.openWebPage(this@AboutActivity, getString(R.string.about_screen_terms_of_use), url, "about")
            }
        }
        val privacyPolicy = findViewById<View>(R.id.about_privacy_policy)
        privacyPolicy.setOnClickListener {
            val url = ConfigManager.getConfig().PrivacyPolicyURLString
            if (url != null) {
                ActivityUtils.openWebPage(this@AboutActivity, getString(R.string.about_screen_privacy_policy), url, "about")
            }
        }
        val licenses = findViewById<View>(R.id.about_licenses)
        licenses.setOnClickListener { ActivityUtils.openLicenses(this@AboutActivity, "about") }
    }

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.AboutActivity")
        super.onResume()
    }

    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.AboutActivity")
        super.onStart()
    }

    public override fun dispatchTouchEvent(me: MotionEvent): Boolean {
        // ACTION_MASK strips the pointer index bits, so these cases match whichever finger moved.
        when (me.action and MotionEvent.ACTION_MASK) {

            MotionEvent.ACTION_DOWN -> {
                // Counts touches in the gesture; steps one and two return before any reset, so the
                // count survives to the next press.
                tapCount += 1
                touchStartX = me.x
                touchStartY = me.y
            }
            MotionEvent.ACTION_UP -> {
                // Step one: a downward swipe (x drift under 50 px, y gain over 400 px) reaches the
                // views as normal and leaves tapCount at 1.
                if (tapCount == 1 && abs(me.x - touchStartX) < 50f && me.y > touchStartY + 400f) {
                    return super.dispatchTouchEvent(me)
                }
                // Step two: a rightward swipe (y drift under 50, x gain over 100) is consumed and
                // leaves tapCount at 2; while the count is above 1, every event goes no further
                // than this method.
                if (tapCount == 2 && abs(me.y - touchStartY) < 50f && me.x > touchStartX + 100f) {
                    return true
                }
                // Step three: the same rightward swipe opens the link, then falls through to the
                // reset. For example, down-swipe, right-swipe, right-swipe fires it, while any
                // wrong touch after step one clears the count.
                if (tapCount == 3 && abs(me.y - touchStartY) < 50f && me.x > touchStartX + 100f) {
                    LayoutDirections.openUrl(this, "http://shortlink.example/about-android", null)
                }
                // swallow the event once more than one tap has been counted
                if (tapCount > 1) {
                    tapCount = 0
                    return true
                }
                // A first touch that was not the downward swipe starts the count over.
                tapCount = 0
            }
            else -> {
                // other actions are ignored
            }
        }
        // if gesture not completed for some reason send it to super
        return tapCount > 1 || super.dispatchTouchEvent(me)
    }

    override fun getPageName(): String = "about"
}
