package flipboard.util

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.toolbox.findActivity
import rx.Observable
import rx.android.MainThreadSubscription

/**
 * Ties observables to the life of a view or an activity: the stream ends when the view is
 * detached from its window or the activity is destroyed.
 */

/** Emits once when the view is detached from its window. */
fun viewDetaches(view: View): Observable<Unit> = Observable.unsafeCreate { subscriber ->
    val listener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {}

        override fun onViewDetachedFromWindow(v: View) {
            if (!subscriber.isUnsubscribed) {
                subscriber.onNext(Unit)
            }
        }
    }
    view.addOnAttachStateChangeListener(listener)
    subscriber.add(object : MainThreadSubscription() {
        override fun onUnsubscribe() {
            view.removeOnAttachStateChangeListener(listener)
        }
    })
}

/** Emits once when the activity is destroyed (at once if it already is). */
fun activityDestroys(activity: Activity): Observable<Unit> = Observable.unsafeCreate { subscriber ->
    if (activity.isDestroyed) {
        subscriber.onNext(Unit)
        return@unsafeCreate
    }
    val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityDestroyed(a: Activity) {
            if (a === activity && !subscriber.isUnsubscribed) {
                subscriber.onNext(Unit)
            }
        }

        override fun onActivityCreated(a: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(a: Activity) {}
        override fun onActivityResumed(a: Activity) {}
        override fun onActivityPaused(a: Activity) {}
        override fun onActivityStopped(a: Activity) {}
        override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) {}
    }
    activity.application.registerActivityLifecycleCallbacks(callbacks)
    subscriber.add(object : MainThreadSubscription() {
        override fun onUnsubscribe() {
            activity.application.unregisterActivityLifecycleCallbacks(callbacks)
        }
    })
}

/** Ends the stream when the view is detached. */
fun <T> Observable<T>.bindTo(view: View): Observable<T> = takeUntil(viewDetaches(view))

/** Ends the stream when the context's activity is destroyed; a context without one leaves it. */
@JvmName("bindToContextExt")
fun <T> Observable<T>.bindTo(context: Context): Observable<T> {
    val activity = context.findActivity() ?: return this
    return takeUntil(activityDestroys(activity))
}

fun <T> bindTo(observable: Observable<T>, context: Context): Observable<T> = observable.bindTo(context)

fun <T> Observable<T>.bindToView(view: View): Observable<T> = bindTo(view)

fun <T> Observable<T>.bindToLifecycle(activity: Activity): Observable<T> = takeUntil(activityDestroys(activity))

/** The activity that shows this view. */
fun View.findActivity(): FlipboardActivity = ViewUtil.getActivity(this)
