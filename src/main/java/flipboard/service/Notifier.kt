package flipboard.service

import flipboard.toolbox.NotificationObserver
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Delivers messages about a source (a section, the manager) to its registered observers, in the
 * order they registered, on the posting thread.
 */
class Notifier<S, M>(private val source: S) {
    private val observers = CopyOnWriteArrayList<NotificationObserver<S, M, Any?>>()

    fun addObserver(observer: NotificationObserver<S, M, Any?>) {
        if (!observers.contains(observer)) {
            observers.add(observer)
        }
    }

    fun removeObserver(observer: NotificationObserver<S, M, Any?>) {
        observers.remove(observer)
    }

    fun hasObservers(): Boolean = observers.isNotEmpty()

    fun post(message: M, arg: Any?) {
        for (observer in observers) {
            observer.onNotification(source, message, arg)
        }
    }
}
