package flipboard.toolbox.messaging

/**
 * A subscriber with empty callbacks, to override as needed; errors are logged.
 */
open class SubscriberAdapter<T> : EmptySubscriber<T>()
