/*
 * Routes an app launch to its first screen and then finishes itself. onCreate bootstraps the core,
 * records launch sources, and stops early when the activity is not the task root, unless it came
 * from a custom shortcut. On a first launch, a referral response stored as JSON in shared
 * preferences is opened once and then removed; without a usable one, the first-launch flow starts
 * instead. Later launches go to the root screen chosen by createIntent.
 */
package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import com.google.firebase.perf.metrics.AppStartTrace
import flipboard.app.CoreInitializer
import flipboard.collect.JsonParser
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.model.LengthenURLResponse
import flipboard.receivers.FirstLaunchReminderReceiver
import flipboard.service.FlipboardManager
import flipboard.usage.UsageTracker2
import flipboard.util.ActivityUtils
import flipboard.util.Log
import flipboard.util.LengthenedUrlHelper

/**
 * Entry activity that decides which screen to open when the app is launched.
 */
class LaunchActivity : Activity() {

    companion object {

        /**
         * Shared-preferences key under which a lengthened-URL response is kept as JSON until a
         * first launch consumes it.
         */
        @JvmField
        var playstoreRedirectKey = "key_playstore_flipit_redirect"
        /**
         * Boolean extra set on the first-launch intent when no usable referral response was found.
         */
        @JvmField
        var playstoreReferralKey = "subscribe_to_play_store_referral"

        /**
         * Chooses the home carousel when the root screen style is HOME_CAROUSEL, and the tablet
         * table of contents otherwise; navFrom reaches only the carousel intent.
         */
        @JvmStatic
        fun createIntent(context: Context, navFrom: String): Intent {
            if (FlipboardManager.instance.getRootScreenStyle() === FlipboardManager.RootScreenStyle.HOME_CAROUSEL) {
                return HomeCarouselActivity.createIntent(context, navFrom, null)
            } else {
                return TabletTocActivity.createIntent(context, null)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.LaunchActivity")
        super.onCreate(savedInstanceState)

        // Runs first, before FlipboardManager.instance is read anywhere below.
        CoreInitializer.Bootstrap.initialize(this)
        // a tap on the first-run reminder
        if (intent.getStringExtra("launch_from") == "reminder_notification") {
            FirstLaunchReminderReceiver.onNotificationClick()
        }

        val fromWidget = intent.getBooleanExtra("from_custom_shortcut", false)
        // Another activity already sits under this one in its task, so nothing is started; a
        // custom-shortcut launch goes on even then.
        if (!isTaskRoot && !fromWidget) {
            finish()
            return
        } else {
            if (fromWidget) {
                FlipboardManager.instance.setStartupSource("app_icon")
            }
        }

        // Phones are locked to portrait unless the always_allow_rotation preference is on; tablets
        // always follow the user's rotation setting.
        requestedOrientation = if (!FlipboardManager.instance.isTablet()) {
            if (!FlipboardManager.instance.getSharedPrefs().getBoolean("always_allow_rotation", false)) {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                ActivityInfo.SCREEN_ORIENTATION_USER
            }
        } else {
            ActivityInfo.SCREEN_ORIENTATION_USER
        }

        if (intent.getStringExtra("launch_from") == "widget") {
            UsageTracker2.trackIntentLaunch(intent, null, null, null)
        }

        if (FlipboardManager.instance.isFirstLaunch()) {
            val prefs = FlipboardManager.instance.getSharedPrefs()
            var lengthenedUrlResponse: LengthenURLResponse? = null
            val lengthenedUrlResponseJson = prefs.getString(playstoreRedirectKey, null)
            // A missing or blank value leaves lengthenedUrlResponse null going into the validity
            // check.
            if (lengthenedUrlResponseJson != null && !lengthenedUrlResponseJson.isBlank()) {
                Log.main.info("LaunchActivity has a playstore referral")
                lengthenedUrlResponse = JsonParser.fromJson(lengthenedUrlResponseJson, LengthenURLResponse::class.java)
            }

            if (LengthenedUrlHelper.isValidResponse(lengthenedUrlResponse)) {
                Log.main.info("LaunchActivity handling flipit referral")
                // The !! relies on isValidResponse having accepted a non-null response.
                LengthenedUrlHelper.openLengthenedUrl(this, lengthenedUrlResponse!!.result, "firstlaunch", null)
                val editor = FlipboardManager.instance.getSharedPrefs().edit()
                // Removing the key makes the referral open on one launch only.
                editor.remove(playstoreRedirectKey)
                editor.apply()
            } else {
                Log.main.info("LaunchActivity - either no or not a valid lengthenURLResponse")
                val intent = ActivityUtils.getFirstLaunchIntent(this)
                // REORDER_TO_FRONT brings an existing instance of the first-launch screen forward
                // instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                intent.putExtra(playstoreReferralKey, true)
                startActivity(intent)
            }
        } else {
            startActivity(createIntent(this, "startup"))
        }
        // Reached on every path except the early return above, so the activity always ends after
        // handing off.
        finish()
    }

    public override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.LaunchActivity")
        super.onResume()
    }

    public override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.LaunchActivity")
        super.onStart()
    }
}
