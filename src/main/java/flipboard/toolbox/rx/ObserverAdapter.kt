package flipboard.toolbox.rx

/**
 * An observer with empty callbacks, to override as needed; errors are logged.
 */
open class ObserverAdapter<T> : flipboard.toolbox.messaging.ObserverAdapter<T>()
