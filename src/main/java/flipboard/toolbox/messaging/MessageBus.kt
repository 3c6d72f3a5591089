package flipboard.toolbox.messaging

import rx.Observable
import rx.subjects.PublishSubject

/**
 * An Rx bus for messages that are tagged with an enum value.
 */
class MessageBus<T : MessageBus.Message<out M>, M : Enum<*>> {

    /**
     * The basic Rx Bus holder
     */
    private val subject = PublishSubject.create<T>().toSerialized()

    /**
     * Post one message to the rx bus.
     */
    fun post(message: T) {
        // The serialized subject lets post be called from several threads at once.
        subject.onNext(message)
    }

    fun events(): Observable<T> {
        return subject.onBackpressureBuffer()
    }

    fun eventsFor(vararg messages: M): Observable<T> {
        // With no messages given, no event passes the filter.
        return events().filter { messages.contains(it.message) }
    }

    abstract class Message<M : Enum<*>>(@JvmField val message: M)
}
