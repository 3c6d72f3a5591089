package flipboard.start

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FirstLaunchActivity
import flipboard.app.R
import flipboard.service.FlipboardManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Starts the app under Robolectric as Android does: the manifest's providers first, then the
 * activity an intent resolves to, following each activity a screen starts up to the one that stays.
 */
object AppLaunch {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Creates each provider of the manifest, highest initOrder first, as a process start does. */
    fun installProviders() {
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
        for (provider in info.providers.orEmpty().sortedByDescending { it.initOrder }) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(provider.name) as Class<ContentProvider>
            Robolectric.buildContentProvider(type).create(provider)
        }
    }

    /** The intent the launcher sends: ACTION_MAIN / CATEGORY_LAUNCHER, resolved through the manifest. */
    fun launcherIntent(): Intent {
        val query = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val found = app.packageManager.queryIntentActivities(query, 0).single().activityInfo
        return query.setClassName(found.packageName, found.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
    }

    /** An intent as another app sends it (a VIEW link, a shared text): the activity it resolves to. */
    fun resolve(intent: Intent): Intent {
        if (intent.component != null) return intent
        val found = app.packageManager.queryIntentActivities(Intent(intent).setPackage(app.packageName), 0)
                .firstOrNull()?.activityInfo ?: throw IllegalArgumentException("no activity for $intent")
        return Intent(intent).setClassName(found.packageName, found.name)
    }

    /** Starts the activity [intent] names, resumed and visible. */
    fun start(intent: Intent): Activity {
        val target = resolve(intent)
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(target.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(type, target).create()
        // as on Android, a screen that finishes in onCreate is neither started nor resumed
        if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
        controllers += controller
        return controller.get()
    }

    private val controllers = ArrayList<ActivityController<out Activity>>()

    /** The Home button: every screen still shown is paused and stopped, and the app is in the background. */
    fun pressHome() {
        controllers.filter { !it.get().isFinishing }.forEach { it.pause().stop() }
        settle(200)
    }

    /** The screens started so far, in order. */
    val trail = ArrayList<Activity>()

    /**
     * Starts [intent] (none: goes on from the last screen), then follows the activities started,
     * handing results back to those that asked, until a screen stays (nothing more started within
     * [quietMs]); returns that screen.
     */
    fun follow(intent: Intent? = null, quietMs: Long = 600): Activity {
        if (intent != null) trail += start(intent)
        while (true) {
            val current = trail.last()
            val next = settle(quietMs)
            if (next != null) {
                trail += start(next)
                continue
            }
            if (!current.isFinishing) return current
            // a finished screen hands its result back to the one below it
            val below = trail.dropLast(1).lastOrNull { !it.isFinishing } ?: return current
            deliverResult(current, below)
            trail.remove(below)
            trail += below
        }
    }

    /** Taps the view [id] of [activity] as a user would, then follows what it starts. */
    fun tap(activity: Activity, id: Int, quietMs: Long = 600): Activity {
        activity.findViewById<View>(id).performClick()
        return follow(null, quietMs)
    }

    /** Taps the visible text [text] (a button, a row) of [activity], then follows what it starts. */
    fun tapText(activity: Activity, text: String, quietMs: Long = 600): Activity {
        fun find(view: View): View? {
            if (view.visibility != View.VISIBLE) return null
            if (view is TextView && view.text.toString() == text) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
            return null
        }
        var view = find(activity.window.decorView) ?: throw AssertionError("no \"$text\" on ${activity.javaClass.simpleName}: ${texts(activity)}")
        // the touch goes to the innermost clickable view under the finger
        while (!view.isClickable && view.parent is View) view = view.parent as View
        view.performClick()
        return follow(null, quietMs)
    }

    /**
     * A user who signs in during the first run: launched from the launcher, past the cover, back
     * to the first-run sign-in page, signs in with [email] and [password]; returns the screen reached.
     */
    fun signInDuringFirstRun(email: String, password: String): Activity {
        val cover = follow(launcherIntent())
        val pages = tap(cover, R.id.first_launch_cover_continue) as FirstLaunchActivity
        pages.firstRunPager!!.currentItem = 0
        val login = tap(pages, R.id.first_launch_cover_swipe_or_sign_in)
        login.findViewById<TextView>(R.id.account_login_email).text = email
        login.findViewById<TextView>(R.id.account_login_password).text = password
        return tap(login, R.id.account_login_submit)
    }

    /**
     * A new user's first run: launched from the launcher, past the cover, a category ([category])
     * and three topics ([topics]) picked; returns the screen reached (home).
     */
    fun pickDuringFirstRun(category: String = "Travel", topics: List<String> = listOf("Technology", "Science", "Space")): Activity {
        val cover = follow(launcherIntent())
        val pages = tap(cover, R.id.first_launch_cover_continue)
        tapText(pages, category)
        var picker = tap(pages, R.id.first_run_done_button)
        for (topic in topics) picker = tapText(picker, topic)
        return tap(picker, R.id.topic_picker_continue_button)
    }

    /** Signs in on the app's sign-in screen, as from the settings. */
    fun signIn(email: String, password: String) {
        val login = start(AccountLoginActivity.createIntent(app, true, false, "settings", false))
        login.findViewById<TextView>(R.id.account_login_email).text = email
        login.findViewById<TextView>(R.id.account_login_password).text = password
        login.findViewById<View>(R.id.account_login_submit).performClick()
        val end = System.currentTimeMillis() + 10000
        while (!login.isFinishing) {
            check(System.currentTimeMillis() < end) { "not signed in: ${texts(login)}" }
            settle(100)
        }
        trail.clear()
    }

    private fun deliverResult(from: Activity, to: Activity) {
        val started = shadowOf(to).nextStartedActivityForResult ?: return
        val result = shadowOf(from)
        shadowOf(to).receiveResult(started.intent, result.resultCode, result.resultIntent)
    }

    /**
     * Runs the main looper and the app's background work until an activity is started, or until
     * [quietMs] pass with no request of the app's API client under way.
     */
    fun settle(quietMs: Long = 600): Intent? {
        val calls = if (FlipboardManager.isInitialized()) FlipboardManager.instance.flapClient.httpClient.dispatcher() else null
        val end = System.currentTimeMillis() + 20000
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() - quietSince < quietMs && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            shadowOf(app).peekNextStartedActivity()?.let { return shadowOf(app).nextStartedActivity }
            if ((calls?.runningCallsCount() ?: 0) > 0) quietSince = System.currentTimeMillis()
            Thread.sleep(20)
        }
        return null
    }

    /** The texts of the visible views, top to bottom ([onScreen]: only those within the window). */
    fun texts(activity: Activity, onScreen: Boolean = false): List<String> {
        val out = ArrayList<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE || onScreen && !view.getGlobalVisibleRect(Rect())) return
            if (view is TextView && view.text.isNotBlank()) out += view.text.toString().trim()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    /** The screen as text: activity, title and the texts on screen. */
    fun describe(activity: Activity): String = buildString {
        append("activity: ").append(activity.javaClass.name).append('\n')
        append("title: ").append(activity.title ?: "").append('\n')
        texts(activity, true).forEach { append("  ").append(it.replace('\n', ' ')).append('\n') }
    }

    /** Draws the window into a PNG. */
    fun writePng(activity: Activity, file: File) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(decor.width, 1), maxOf(decor.height, 1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
