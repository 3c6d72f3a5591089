/*
 * Reads the install referrer broadcast's query string, then records install attribution and stores
 * campaign flags in shared preferences. It also asks the server to lengthen a "flipit" link. The
 * outcome of that request reaches ConfigManager.subject through LengthenUrlCallback, which sends
 * the response and then completes the subject, or through ErrorCallback, which sends the error.
 * Whatever the referrer holds, the intent is finally passed on to the Google Analytics and Adjust
 * receivers.
 */
package flipboard.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.adjust.sdk.AdjustReferrerReceiver
import com.google.android.gms.analytics.CampaignTrackingReceiver
import flipboard.activities.LaunchActivity
import flipboard.collect.JsonParser
import flipboard.model.LengthenURLResponse
import flipboard.toolbox.RxUtil
import flipboard.toolbox.messaging.EmptySubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Log
import okhttp3.HttpUrl
import rx.functions.Action1

/**
 * Receives the install referrer broadcast and passes it on to the analytics receivers.
 */
class ReferredHandler : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val queryString = intent.getStringExtra("referrer")
        Log.main.info("ReferredHandler.onReceive")
        if (!queryString.isNullOrBlank()) {
            Log.main.info("ReferredHandler queryString: " + queryString!!)
            // The fixed store URL only lets HttpUrl split the referrer into parameters. For
            // example, "utm_source=briefing&utm_campaign=x" gives utm_source "briefing". If
            // parsing fails, url is null and every attribution step is skipped.
            val url = HttpUrl.parse("https://play.google.com/store/apps/details?" + queryString)
            if (url != null) {
                Log.main.info("ReferredHandler url: " + url)
                val flipitURL = url.queryParameter("flipit")
                if (!flipitURL.isNullOrBlank()) {
                    Log.main.info("ReferredHandler flipitURL: " + flipitURL!!)
                    // The empty subscriber only starts the call. Results and errors are handled in
                    // the doOnNext and doOnError callbacks.
                    RxUtil.wrap(FlipboardManager.instance.flapClient.api.lengthenUrl(flipitURL))
                            .doOnNext(LengthenUrlCallback(context))
                            .doOnError(ErrorCallback)
                            .subscribe(EmptySubscriber())
                }

                val utmMedium = url.queryParameter("utm_medium")
                val utmSource = url.queryParameter("utm_source")
                val utmCampaign = url.queryParameter("utm_campaign")

                try {
                    UsageEvent.create(UsageEvent.EventAction.install_attribution, UsageEvent.EventCategory.app)
                            .set(UsageEvent.CommonEventData.target_id, utmCampaign)
                            .set(UsageEvent.CommonEventData.type, url.queryParameter("utm_content"))
                            .set(UsageEvent.CommonEventData.item_type, url.queryParameter("utm_term"))
                            .set(UsageEvent.CommonEventData.source, utmSource)
                            .set(UsageEvent.CommonEventData.method, utmMedium)
                            .set(UsageEvent.CommonEventData.url, flipitURL)
                            .submit()
                } catch (e: Exception) {
                    // If building or submitting the event throws, FlipboardManager is initialized
                    // from the application context, and the event is not sent again.
                    FlipboardManager.initialize(context.applicationContext)
                }

                // The source is saved only when the medium is "seneca" and the source is not
                // blank, and the stored attribution is cleared first.
                if ("seneca" == utmMedium) {
                    if (!utmSource.isNullOrBlank()) {
                        FlipboardManager.instance.attribution = null
                        // obtains the shared instance before its preferences are read
                        FlipboardManager.instance
                        val preferences = FlipboardManager.sharedPrefs
                        preferences.edit().apply {
                            putString(FlipboardManager.SENECA_SOURCE_KEY, utmSource)
                            apply()
                        }
                    }
                }

                if ("briefing" == utmSource) {
                    // obtains the shared instance before its preferences are read
                    FlipboardManager.instance
                    val preferences = FlipboardManager.sharedPrefs
                    preferences.edit().apply {
                        putBoolean(FlipboardManager.BRIEFING_FLAG_KEY, true)
                        // utmCampaign may be null when the referrer has no utm_campaign parameter.
                        putString(FlipboardManager.BRIEFING_CAMPAIGN_KEY, utmCampaign)
                        apply()
                    }
                }
            }
        }

        // This runs for every broadcast, including those with a blank or unparsable referrer.
        CampaignTrackingReceiver().onReceive(context, intent)
        AdjustReferrerReceiver().onReceive(context, intent)
    }

    internal class LengthenUrlCallback(private val context: Context) : Action1<LengthenURLResponse> {
        override fun call(response: LengthenURLResponse?) {
            Log.main.info("ReferredHandler lengthenURLResponse: " + response)
            val preferences = context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
            preferences.edit().apply {
                // A null response throws here, before the subject is notified.
                putString(LaunchActivity.playstoreRedirectKey, JsonParser.toJson(response!!))
                apply()
            }
            ConfigManager.subject.onNext(response)
            ConfigManager.subject.onCompleted()
        }
    }

    internal object ErrorCallback : Action1<Throwable> {
        override fun call(error: Throwable?) {
            ConfigManager.subject.onError(error)
        }
    }
}
