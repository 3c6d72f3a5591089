package flipboard.event

import rx.Observable
import rx.subjects.PublishSubject

/**
 * An Rx bus for events of one type: post() delivers to every subscriber of events().
 */
open class EventBus<T> {
    // Serialized so that post may be called from several threads at once.
    private val subject = PublishSubject.create<T>().toSerialized()

    fun post(event: T) {
        subject.onNext(event)
    }

    fun events(): Observable<T> {
        return subject.onBackpressureBuffer()
    }
}
