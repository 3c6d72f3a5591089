package flipboard.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.content.ComponentName
import android.support.customtabs.CustomTabsCallback
import android.support.customtabs.CustomTabsClient
import android.support.customtabs.CustomTabsServiceConnection
import android.support.customtabs.CustomTabsSession
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.flipboard.bottomsheet.BottomSheetLayout
import com.trello.rxlifecycle.LifecycleProvider
import com.trello.rxlifecycle.LifecycleTransformer
import com.trello.rxlifecycle.RxLifecycle
import com.trello.rxlifecycle.android.ActivityEvent
import com.trello.rxlifecycle.android.RxLifecycleAndroid
import flipboard.flip.FlipPageDispatcher
import flipboard.gui.dialog.ActionDialog
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.util.ActivityUtils
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Log
import rx.Observable
import rx.subjects.BehaviorSubject
import rx.subjects.PublishSubject
import java.lang.ref.WeakReference

/**
 * The base of the app's screens: wraps the content in a bottom sheet layout, reports its lifecycle
 * to rxlifecycle, keeps its paused/resumed state, and offers messages, dialogs, permission requests
 * and activity results with callbacks.
 */
open class FlipboardActivity : AppCompatActivity(), LifecycleProvider<ActivityEvent>, ActivityHost {

    private val lifecycleSubject: BehaviorSubject<ActivityEvent> = BehaviorSubject.create()

    @JvmField
    val flipboardManager: FlipboardManager = FlipboardManager.instance

    @JvmField
    val log: Log = Log.main

    /** Between onStart and onStop. */
    @JvmField
    var isRunning = false

    /** Between onResume and onPause. */
    @JvmField
    var isActive = false

    private var destroyed = false

    /** Set by activities that build their own content before the base class would. */
    @JvmField
    var hasContentView = false

    /** False for screens (like onboarding) that skip the default first-launch and compat prompts. */
    @JvmField
    var usesDefaultBehavior = true

    /** True once this activity has opened another screen of the app. */
    @JvmField
    var hasNavigated = false

    /** True once a modal close handler consumed the last back press. */
    @JvmField
    var closeHandled = false

    /** The sheet layout that holds the content view; sheets are shown over the content. */
    val bottomSheetLayout: BottomSheetLayout by lazy { BottomSheetLayout(this) }

    private var toasterInstance: Toaster? = null

    val dialogManager = DialogManager(this)

    private val modalCloseHandlers = ArrayList<ModalCloseHandler>()

    private val resultCallbacks = HashMap<Int, ResultCallback>()

    private val permissionResults = HashMap<Int, PublishSubject<Boolean>>()

    private var nextPermissionRequestCode = 0x4000

    private var activeView: View? = null

    /** The custom-tabs session pages open in (null while no browser service is bound). */
    var customTabsSession: CustomTabsSession? = null
        private set

    /** Told the navigation events of the custom tab opened last. */
    var customTabsCallback: CustomTabsCallback? = null

    private var customTabsConnection: CustomTabsServiceConnection? = null

    /** Whether the app itself opened this screen (the "launched_by_flipboard_activity" extra). */
    val launchedByFlipboardActivity: Boolean
        get() = intent?.getBooleanExtra(EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY, false) ?: false

    /** True on phones (a single-pane layout). */
    val isPhoneLayout: Boolean
        get() = !FlipboardManager.instance.isTablet()

    /**
     * A screen that the system opens before the first run is finished can't show yet: it should
     * finish and let the first-launch flow run instead (see [prepareLaunch]). One that the launch
     * flow opens itself (from "firstlaunch": an install referral) shows.
     */
    val launchBlocked: Boolean
        get() = FlipboardManager.instance.isFirstLaunch() && !launchedByFlipboardActivity
                && intent?.getStringExtra(ActivityUtils.EXTRA_NAV_FROM) != "firstlaunch"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        synchronized(activities) {
            activities.add(WeakReference(this))
        }
        lifecycleSubject.onNext(ActivityEvent.CREATE)
    }

    override fun onStart() {
        super.onStart()
        isRunning = true
        bindCustomTabs()
        lifecycleSubject.onNext(ActivityEvent.START)
    }

    override fun onResume() {
        super.onResume()
        isActive = true
        closeHandled = false
        lifecycleSubject.onNext(ActivityEvent.RESUME)
        getPageName()?.let { page ->
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, page)
                    .submit()
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        onActivityReady()
    }

    override fun onPause() {
        lifecycleSubject.onNext(ActivityEvent.PAUSE)
        isActive = false
        super.onPause()
    }

    override fun onStop() {
        lifecycleSubject.onNext(ActivityEvent.STOP)
        isRunning = false
        customTabsConnection?.let { unbindService(it) }
        customTabsConnection = null
        customTabsSession = null
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleSubject.onNext(ActivityEvent.DESTROY)
        destroyed = true
        synchronized(activities) {
            activities.removeAll { it.get() == null || it.get() === this }
        }
        toasterInstance?.cancel()
        super.onDestroy()
    }

    /** Binds the browser's custom-tabs service (when there is one) for a warmed-up session. */
    private fun bindCustomTabs() {
        val browserPackage = CustomTabsClient.getPackageName(this, null) ?: return
        val connection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                client.warmup(0)
                customTabsSession = client.newSession(object : CustomTabsCallback() {
                    override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
                        customTabsCallback?.onNavigationEvent(navigationEvent, extras)
                    }
                })
            }

            override fun onServiceDisconnected(name: ComponentName) {
                customTabsSession = null
            }
        }
        if (CustomTabsClient.bindCustomTabsService(this, browserPackage, connection)) {
            customTabsConnection = connection
        }
    }

    fun isActive(): Boolean = isActive

    fun isRunning(): Boolean = isRunning

    /** Not destroyed and not finishing. */
    fun isAlive(): Boolean = !destroyed && !isFinishing

    // rxlifecycle

    override fun lifecycle(): Observable<ActivityEvent> = lifecycleSubject.asObservable()

    override fun <T> bindUntilEvent(event: ActivityEvent): LifecycleTransformer<T> =
            RxLifecycle.bindUntilEvent(lifecycleSubject, event)

    override fun <T> bindToLifecycle(): LifecycleTransformer<T> =
            RxLifecycleAndroid.bindActivity(lifecycleSubject)

    // content

    override fun setContentView(layoutResID: Int) {
        setContentView(LayoutInflater.from(this).inflate(layoutResID, bottomSheetLayout, false))
    }

    override fun setContentView(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
        bottomSheetLayout.setContentView(view)
        if (bottomSheetLayout.parent == null) {
            super.setContentView(bottomSheetLayout)
        }
        hasContentView = true
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        view.layoutParams = params
        setContentView(view)
    }

    /** The view set with setContentView (inside the sheet layout). */
    fun contentView(): View? = bottomSheetLayout.contentView

    /** The page (a flip view) now shown: it is told when the activity is shown or hidden. */
    fun setActiveView(view: View?) {
        activeView?.let { if (it !== view && isActive) FlipPageDispatcher.setActiveRecursive(it, false) }
        activeView = view
        view?.let { if (isActive) FlipPageDispatcher.setActiveRecursive(it, true) }
    }

    private var activeContentCount = 0

    /**
     * A view on the current page became active (it plays or animates): while any is, the screen
     * is kept on.
     */
    fun onActivated() {
        activeContentCount++
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /** A view told active before went inactive. */
    fun onDeactivated() {
        activeContentCount = Math.max(0, activeContentCount - 1)
        if (activeContentCount == 0) {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    fun toaster(): Toaster {
        return toasterInstance ?: Toaster(this).also { toasterInstance = it }
    }

    // hooks for subclasses

    /** The name of this screen for usage events; null for screens that log their own. */
    open fun getPageName(): String? = null

    /** Where the user is when this screen opens another. */
    open fun getNavFrom(): String? = getPageName()

    /** The section shown, if any. */
    open fun getSection(): Section? = null

    /** The items shown, if any. */
    open fun getFeedItems(): List<FeedItem>? = null

    /** Called once the activity is resumed and its views are in place. */
    open fun onActivityReady() {
        activeView?.let { FlipPageDispatcher.setActiveRecursive(it, true) }
    }

    /** The toolbar's up arrow: by default the same as back. */
    open fun onToolbarBackPressed() {
        onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onToolbarBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /** Window setup shared by full-screen screens: content drawn under the status bar. */
    fun setupWindow() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    /**
     * Readies a screen that another app or the system may have opened: before the first run is
     * done it hands over to the launch flow and finishes; otherwise it records the start.
     */
    fun prepareLaunch() {
        if (launchBlocked && isTaskRoot) {
            startActivity(Intent(this, LaunchActivity::class.java))
            finish()
        } else if (isTaskRoot && !launchedByFlipboardActivity) {
            FlipboardManager.instance.setStartupSource(getPageName() ?: javaClass.simpleName)
        }
    }

    override fun startActivity(intent: Intent) {
        hasNavigated = true
        super.startActivity(intent)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        hasNavigated = true
        super.startActivityForResult(intent, requestCode, options)
    }

    // back handling

    fun addModalCloseHandler(handler: ModalCloseHandler) {
        if (!modalCloseHandlers.contains(handler)) {
            modalCloseHandlers.add(handler)
        }
    }

    fun removeModalCloseHandler(handler: ModalCloseHandler) {
        modalCloseHandlers.remove(handler)
    }

    override fun onBackPressed() {
        // the latest handler first
        for (handler in modalCloseHandlers.reversed()) {
            if (handler.onModalClose()) {
                closeHandled = true
                return
            }
        }
        if (bottomSheetLayout.isSheetShowing) {
            bottomSheetLayout.dismissSheet()
            return
        }
        super.onBackPressed()
    }

    // results and permissions

    /** Starts [intent] for a result that goes to [callback] (with the given start options). */
    @JvmOverloads
    fun startActivityWithCallback(intent: Intent, requestCode: Int, callback: ResultCallback, options: Bundle? = null) {
        resultCallbacks[requestCode] = callback
        startActivityForResult(intent, requestCode, options)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        resultCallbacks.remove(requestCode)?.onResult(resultCode, data)
    }

    /** Emits once: whether the permission is granted (asking the user if needed). */
    fun requestPermission(permission: String): Observable<Boolean> {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return Observable.just(true)
        }
        val requestCode = nextPermissionRequestCode++
        val subject = PublishSubject.create<Boolean>()
        permissionResults[requestCode] = subject
        ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
        return subject.asObservable()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionResults.remove(requestCode)?.let { subject ->
            subject.onNext(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
            subject.onCompleted()
        }
    }

    /** Answers a back press while something modal (an expanded ad, a sheet) is open. */
    interface ModalCloseHandler {
        /** True when the press was used to close it. */
        fun onModalClose(): Boolean
    }

    interface ResultCallback {
        fun onResult(resultCode: Int, data: Intent?)
    }

    companion object {
        const val EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY = "launched_by_flipboard_activity"

        private val activities = ArrayList<WeakReference<FlipboardActivity>>()

        private fun liveActivities(): List<FlipboardActivity> = synchronized(activities) {
            activities.mapNotNull { it.get() }.filter { it.isAlive() }
        }

        /** The newest resumed activity of the app, else the newest alive one (null when none). */
        @JvmStatic
        fun current(): FlipboardActivity? {
            val live = liveActivities()
            return live.lastOrNull { it.isActive } ?: live.lastOrNull()
        }

        /** How many activities of the app are alive. */
        @JvmStatic
        fun activeCount(): Int = liveActivities().size

        /** Visits every live activity of the given type, oldest first. */
        @JvmStatic
        fun <T : FlipboardActivity> forEachActivityOfType(type: Class<T>, visitor: ActivityVisitor<T>) {
            for (activity in liveActivities()) {
                if (type.isInstance(activity)) {
                    visitor.visit(type.cast(activity))
                }
            }
        }

        /**
         * Runs [action] on the newest live activity of the given type; when there is none, on the
         * newest live activity of any type. Returns false when no activity is alive.
         */
        @JvmStatic
        fun <T : FlipboardActivity> launch(type: Class<T>, action: ActivityVisitor<FlipboardActivity>): Boolean {
            val live = liveActivities()
            val target = live.lastOrNull { type.isInstance(it) } ?: live.lastOrNull() ?: return false
            target.runOnUiThread { action.visit(target) }
            return true
        }

        /** An OK dialog with the given title and message. */
        @JvmStatic
        fun createDialog(titleRes: Int, messageRes: Int): ActionDialog {
            val dialog = ActionDialog()
            dialog.setTitle(titleRes)
            dialog.setMessage(messageRes)
            dialog.setPositiveButton(android.R.string.ok)
            return dialog
        }
    }
}
