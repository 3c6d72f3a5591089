package flipboard.toolbox.messaging

import rx.Subscriber

/**
 * A subscriber that needs nothing from the stream; subclasses override what they use. Errors are
 * logged rather than thrown, so a failed fire-and-forget request does not crash the app.
 */
open class EmptySubscriber<T> : Subscriber<T>() {
    override fun onNext(t: T) {}

    override fun onCompleted() {}

    override fun onError(e: Throwable) {
        android.util.Log.w("flip", "subscription failed: $e")
    }
}
