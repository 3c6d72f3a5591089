package flipboard.toolbox

import android.app.Activity
import android.app.Application
import android.os.Bundle
import rx.Observable
import rx.subjects.PublishSubject

/**
 * Follows whether the app is in the foreground (some activity started) and posts an event each
 * time that changes. [initialize] must run once with the application before activities start.
 */
object AppStateHelper {

    open class Event {
        /** The app came to the foreground. */
        open class Foreground : Event()

        /** The app came to the foreground with this activity. */
        class Foregrounded(val activity: Activity) : Foreground()

        /** The app left the foreground: no activity of it is started. */
        object Background : Event()
    }

    private val subject = PublishSubject.create<Event>().toSerialized()
    private var startedCount = 0
    private var initialized = false

    val events: Observable<Event>
        get() = subject.onBackpressureBuffer()

    @JvmStatic
    val isInForeground: Boolean
        get() = startedCount > 0

    @JvmStatic
    @Synchronized
    fun initialize(application: Application) {
        if (initialized) return
        initialized = true
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                startedCount++
                if (startedCount == 1) {
                    subject.onNext(Event.Foregrounded(activity))
                }
            }

            override fun onActivityStopped(activity: Activity) {
                if (startedCount > 0) {
                    startedCount--
                    if (startedCount == 0) {
                        subject.onNext(Event.Background)
                    }
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
