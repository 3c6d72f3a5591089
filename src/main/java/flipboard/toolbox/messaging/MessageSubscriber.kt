package flipboard.toolbox.messaging

/**
 * Subscribes to a request whose reply is only a status message: the reply is ignored, a failure
 * is logged.
 */
open class MessageSubscriber<T> : EmptySubscriber<T>()
