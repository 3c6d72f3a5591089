/*
 * Runs the app's one-time startup from a content provider's onCreate, which Android calls before
 * Application.onCreate. The provider serves no data; the companion Bootstrap holds the work and
 * two flags. initializeApp sets up Firebase, logging and a FlipboardManager, then reads and
 * updates preferences, loads experiments, device ids, periodic tasks, receivers and tracking. Only
 * after all of that does it set both flags, start a remote config fetch and wrap the default
 * uncaught exception handler. A repeat call returns early once the bootstrapped flag is set.
 */
package flipboard.app

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.crashlytics.android.Crashlytics
import com.flipboard.json.Json
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.abtest.ExperimentManager
import flipboard.ads.OmidHelper
import flipboard.abtest.testcase.OOMTest
import flipboard.activities.ActivityConstants
import flipboard.activities.FlipboardActivity
import flipboard.app.flipping.FlippingConfig
import flipboard.build.BuildConfig
import flipboard.fcm.FcmManager
import flipboard.collect.JsonParser
import flipboard.collect.TypeToken
import flipboard.model.TocSection
import flipboard.model.UserState
import flipboard.service.AppSettings
import flipboard.service.CookieCleanupTask
import flipboard.service.DelayedStartupTask
import flipboard.service.ExperimentsAction
import flipboard.service.ExperimentsSuccessAction
import flipboard.service.FeedUpdateAction
import flipboard.service.FlipboardManager
import flipboard.service.LocaleChangeReceiver
import flipboard.service.LogAction
import flipboard.service.PeriodicRefreshAction
import flipboard.service.globalSharedPrefs
import flipboard.toolbox.AppState
import flipboard.toolbox.AppStateHelper
import flipboard.toolbox.DimensionUtils
import flipboard.toolbox.Format
import flipboard.toolbox.IdUtil
import flipboard.toolbox.RxUtil
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker
import flipboard.util.AssetNames
import flipboard.util.ErrorReporter
import flipboard.util.HappyUserTracker
import flipboard.util.Log
import flipboard.util.StringResources
import flipboard.widget.FlipboardWidgetManager
import rx.Observable
import rx.functions.Action1
import rx.functions.Func0
import java.util.UUID
import java.util.concurrent.TimeUnit

class CoreInitializer : ContentProvider() {
    /**
     * getContext is non-null by the time a provider's onCreate runs; returning true reports the
     * provider as loaded.
     */
    override fun onCreate(): Boolean {
        Bootstrap.initialize(context!!)
        return true
    }

    /**
     * The data methods are stubs: getType, insert and query return null, and update and delete
     * report 0 rows.
     */
    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        return null
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    companion object Bootstrap {
        private var initialized = false

        @JvmStatic
        fun initialize(context: Context) {
            try {
                initializeApp(context)
            } catch (e: Throwable) {
                val currentThread = Thread.currentThread()
                val mainThread = Looper.getMainLooper().thread
                if (mainThread != currentThread) {
                    throw RuntimeException("Called from wrong thread ($currentThread instead of $mainThread)", e)
                } else {
                    throw RuntimeException("Something went wrong while initializing", e)
                }
            }
        }

        private var bootstrapped = false

        private fun initializeApp(context: Context) {
            // bootstrapped is set only near the end of initializeApp, so a call that threw earlier
            // leaves it false and the next call runs every step again.
            if (isBootstrapped()) return

            val appContext = context.applicationContext
            FirebaseApp.initializeApp(appContext)
            // This activates values fetched on an earlier launch; the fetch started at the end
            // activates only while no activity is active, and otherwise waits for the next launch.
            FirebaseRemoteConfig.getInstance().activateFetched()
            Log.initialize(appContext)

            // The model types are registered before any JSON below is parsed.
            JsonParser.registerTypes(TocSection::class.java, UserState.Data::class.java, UserState.MutedAuthor::class.java)

            // Handler() binds to the calling thread's Looper, so this must run on a thread that
            // has one.
            val flipboardManager = FlipboardManager(appContext, Handler(), Thread.currentThread())
            // The cast relies on the application context being the Application object, which is
            // also needed for registering lifecycle callbacks.
            AppStateHelper.initialize(appContext as Application)
            appContext.registerActivityLifecycleCallbacks(AdjustLifecycleCallbacks())
            AppState.logEvents().subscribe(LogAction())
            Log.logCounterSubscription()

            // set the default store value if it hasn't been configured yet
            if (!globalSharedPrefs.contains(FlipboardManager.STORE_KEY) && "store" != "internal" && "store" != "store") {
                val value = Format.storeValue(flipboardManager.appContext, "store")
                globalSharedPrefs.edit().putString(FlipboardManager.STORE_KEY, value).apply()
                flipboardManager.storeChannel = null
            }
            // analytics_tracker is reset to 0 on every launch.
            globalSharedPrefs.edit().putInt("analytics_tracker", 0).apply()

            // The preferences are read after the writes above, so the manager sees those values.
            flipboardManager.readPreferences(globalSharedPrefs)

            if (flipboardManager.hasDelayedStartup) {
                // DelayedStartupTask is posted to run 10000 ms (10 s) later, only when the manager
                // reports delayed startup.
                flipboardManager.postDelayed(10000L, DelayedStartupTask())
            }

            if ("store" == "play-beta") {
                globalSharedPrefs.edit().putBoolean("was_ever_external_beta", true).apply()
            }
            // Masking with SCREENLAYOUT_SIZE_MASK isolates the size class; only SMALL acts,
            // clearing screenLargeEnough.
            when (flipboardManager.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
                Configuration.SCREENLAYOUT_SIZE_SMALL -> {
                    Log.main.warn("screen size too small")
                    flipboardManager.screenLargeEnough = false
                }
            }
            // The limit is 32 * 1024 * 1024 = 33,554,432 bytes; a 24 MB max heap logs "heap size
            // too small: 24 mB" and clears the same flag, before checkDeviceCapabilities runs.
            val MIN_GOOD_HEAP_SIZE = 32 * 1024 * 1024L
            if (Runtime.getRuntime().maxMemory() < MIN_GOOD_HEAP_SIZE) {
                Log.main.warn("heap size too small: %d mB", Runtime.getRuntime().maxMemory() / (1024 * 1024))
                flipboardManager.screenLargeEnough = false
            }
            flipboardManager.checkDeviceCapabilities()

            // A stored 0 means no first launch was recorded, so the time is written once and never
            // overwritten here.
            if (globalSharedPrefs.getLong("firstLaunchTime", 0) == 0L) {
                globalSharedPrefs.edit().putLong("firstLaunchTime", System.currentTimeMillis()).apply()
            }

            val metrics = flipboardManager.resources.displayMetrics
            flipboardManager.screenWidth = metrics.widthPixels
            flipboardManager.screenHeight = metrics.heightPixels

            val version = FlipboardManager.versionName()
            // On a version change the launch count restarts at 1, and app_version_value is removed
            // when the new version parses higher than the stored one, or than APP_VERSION_DEFAULT
            // if none is stored.
            if (version != globalSharedPrefs.getString("lastLaunchedVersion", null)) {
                FlipboardManager.sharedPrefs.edit().putString("lastLaunchedVersion", version)
                        .putInt("currentVersionLaunchCount", 1).apply()
                if (FlipboardManager.parseVersion(version) > FlipboardManager.parseVersion(FlipboardManager.sharedPrefs.getString("app_version_value", ActivityConstants.APP_VERSION_DEFAULT))) {
                    FlipboardManager.sharedPrefs.edit().remove("app_version_value").apply()
                }
            }
            // The minor version appends ".4424", so "4.2.1" becomes "4.2.1.4424"; any change
            // resets update_alert_count to 0.
            val fullVersion = FlipboardManager.versionName() + ".4424"
            if (fullVersion != globalSharedPrefs.getString("lastLaunchedMinorVersion", null)) {
                FlipboardManager.sharedPrefs.edit().putInt("update_alert_count", 0).putString("lastLaunchedMinorVersion", fullVersion).apply()
            }
            // enableSlowWholeDocumentDraw exists from API 21 and must run before any WebView is
            // created; if it throws, slowDrawEnabled is not set here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    WebView.enableSlowWholeDocumentDraw()
                    flipboardManager.slowDrawEnabled = true
                } catch (t: Exception) {
                    t.printStackTrace()
                }
            }
            // The serializer and flipping bitmap action are set before any experiment JSON is
            // parsed.
            Json.setJsonSerializer(FlipboardManager.FlipboardJsonSerializer())
            flipboardManager.experimentsEnabled = true
            FlippingConfig.bitmapAction = FlipboardManager.FlippingBitmapAction
            val preferences = FlipboardManager.sharedPrefs
            // Experiments saved by an earlier run are parsed at once, so groups are known before
            // the network refresh below; JSON that parses to null is reported with the raw text.
            val experiments = preferences.getString("experiments_from_server", null)
            if (experiments != null) {
                val experimentData = JsonParser.fromJson(experiments, object : TypeToken<Map<String, Any?>>() {
                }) as Map<String, Any?>?
                if (experimentData != null) {
                    ExperimentManager.parseClientExperiments(experimentData)
                } else {
                    ErrorReporter.report(RuntimeException("Experiments was null, but json was not"), experiments)
                }
            }
            // doOnError handles failures, and the empty error callback keeps RxJava from throwing
            // OnErrorNotImplementedException.
            RxUtil.schedule(flipboardManager.flapClient.api.experiments())
                    .doOnNext(ExperimentsAction())
                    .doOnError(FlipboardManager.ExperimentsErrorAction)
                    .subscribe(ExperimentsSuccessAction(), Action1<Throwable> { /* logged by doOnError */ })
            val settingsPreferences = flipboardManager.idPrefs()
            flipboardManager.udid = settingsPreferences.getString("udid", null)
            // The default is a fresh random UUID on each read, so it is written back only when the
            // key is absent, and later launches reuse it.
            flipboardManager.tuuid = settingsPreferences.getString("tuuid", UUID.randomUUID().toString())
            if (!settingsPreferences.contains("tuuid")) {
                // the generated tuuid is kept, so the next launches send the same one
                settingsPreferences.edit().putString("tuuid", flipboardManager.tuuid).apply()
            }

            // A udid equal to this value is replaced by a hash of the device id and saved, so
            // later launches read the new one.
            if (flipboardManager.udid != null && flipboardManager.udid == "41e29575c7361b2924f701502ca6d932b45b9e51") {
                // known invalid udid, reset it now
                flipboardManager.udid = IdUtil.hash(DimensionUtils.deviceId(flipboardManager.app.applicationContext))
                settingsPreferences.edit().putString("udid", flipboardManager.udid).apply()
                Log.main.warn("invalid udid detected, resetting to %s", flipboardManager.udid)
                Crashlytics.log("Invalid udid")
            }
            // A missing udid is derived the same way but is not written to preferences here.
            if (flipboardManager.udid == null) {
                flipboardManager.udid = IdUtil.hash(DimensionUtils.deviceId(flipboardManager.app.applicationContext))
            }
            // Crash reports carry the udid chosen above.
            Crashlytics.setString("udid", flipboardManager.udid)

            DimensionUtils.displayMetrics = flipboardManager.app.resources.displayMetrics

            flipboardManager.loadWatchedFile("dynamicStrings.json", flipboardManager.DynamicStringsCallback())

            // The interval emits once per minute for the life of the process, since its
            // subscription is not kept.
            Observable.interval(1, TimeUnit.MINUTES)
                    .subscribe(PeriodicRefreshAction())

            // The empty observable completes at once; it serves only to run CookieCleanupTask
            // once, on the schedulers RxUtil.schedule applies.
            RxUtil.schedule(Observable.empty<Any>())
                    .doOnCompleted(CookieCleanupTask(flipboardManager))
                    .subscribe()

            flipboardManager.app.registerReceiver(LocaleChangeReceiver(), IntentFilter().apply {
                addAction(Intent.ACTION_LOCALE_CHANGED)
            })

            val noDisplayFilter = IntentFilter(Intent.ACTION_SCREEN_ON).apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_USER_PRESENT)
            }

            // An assetCount of 0 means unset; it becomes the sum of both item lists' sizes.
            if (flipboardManager.assetCount == 0) {
                flipboardManager.assetCount = AssetNames.items.size
                flipboardManager.assetCount += StringResources.items.size
            }

            // apply the OOM test group's bitmap unloading setting
            val oomAB = OOMTest.currentGroup()
            // With no OOM test group, FlippingConfig keeps its current unload setting.
            if (oomAB != null) {
                FlippingConfig.unloadFlippingBitmaps = oomAB.unloadFlippingBitmaps
            }

            // Each AppSettings change runs FeedUpdateAction.
            AppSettings.instance().changes().doOnNext(FeedUpdateAction()).subscribe()

            FcmManager.updateUser(flipboardManager.user)
            UsageTracker(appContext, FlipboardManager.instance.flapClient.httpClient)
            // The usage manager is looked up lazily through UsageTracker.instance on each call.
            UsageEvent.getUsageManager = Func0 { UsageTracker.instance }

            // counted for the happy-user check behind the rate-me prompt
            HappyUserTracker.recordAppLaunch()

            // ad measurement (OMID) for native and web view ads
            OmidHelper.activate(appContext as Application) { e, fields -> ErrorReporter.report(e, fields) }

            // reinitialize widgets
            FlipboardWidgetManager(appContext)

            // Both flags are set only after every step above succeeds; an exception earlier leaves
            // them false.
            markBootstrapped()
            initialized = true
            if (isInitialized()) {
                BuildConfig.STETHO
            }
            // The fetch callback activates results only when no activity is active, so values
            // don't change under a visible screen.
            FirebaseRemoteConfig.getInstance().fetch()
                    .addOnCompleteListener(RemoteConfigFetchCallback)

            // The new handler chains to the one installed before it, so other crash handlers still
            // run.
            val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { t, e ->
                // A background GMS exception ("Results have already been set") may be swallowed when remote config allows it.
                val ignore = (t !== Looper.getMainLooper().thread && e != null && e.stackTrace?.getOrNull(0)?.toString()?.contains("com.google.android.gms") == true && e.message?.contains("Results have already been set") == true)

                if (ignore) {
                    FlipboardManager.instance.analytics.logEvent("seen_gms_exception", null)
                }
                // This is true only for an ignorable exception with a non-blank
                // intercept_gms_exception that reads as true; a blank value counts as unset and
                // gives false.
                val interceptGmsException = ignore && FirebaseRemoteConfig.getInstance().let { remoteConfig ->
                    val setting = remoteConfig.getString("intercept_gms_exception")
                    if (setting.isNullOrBlank()) false else remoteConfig.getBoolean("intercept_gms_exception")
                }
                // When intercepted, the exception is reported and previousHandler is skipped, so
                // the thread ends without the usual crash path.
                if (interceptGmsException) {
                    ErrorReporter.report(RuntimeException("Trying to ignore exception in GMS to avoid a crash", e), null)
                } else {
                    previousHandler.uncaughtException(t, e)
                }
            }
        }

        /**
         * Returns the initialized flag.
         */
        @JvmStatic
        fun isInitialized(): Boolean {
            return initialized
        }

        /**
         * Checks if [initialize] has completed.
         *
         * @return `true` if bootstrapping has occurred, `false` otherwise.
         */
        @JvmStatic
        fun isBootstrapped(): Boolean {
            return bootstrapped
        }

        /**
         * markBootstrapped is public, so a caller that sets the flag before initialize makes
         * initializeApp skip every step.
         */
        @JvmStatic
        fun markBootstrapped() {
            bootstrapped = true
        }


        internal object RemoteConfigFetchCallback : OnCompleteListener<Void> {
            override fun onComplete(task: Task<Void>) {
                // activeCount() == 0 means no activity is active, so new values apply without
                // changing a screen in use.
                if (task.isSuccessful && FlipboardActivity.activeCount() == 0) {
                    // apply fetched values only while no activity is active
                    FirebaseRemoteConfig.getInstance().activateFetched()
                }
            }
        }
    }
}
