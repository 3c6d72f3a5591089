package flipboard.toolbox.messaging

import rx.Observer

/**
 * An observer with empty callbacks, to override as needed; errors are logged.
 */
open class ObserverAdapter<T> : Observer<T> {
    override fun onNext(t: T) {}

    override fun onCompleted() {}

    override fun onError(e: Throwable) {
        android.util.Log.w("flip", "observable failed: $e")
    }
}
