package flipboard.toolbox.messaging

import rx.Observable
import rx.subjects.BehaviorSubject
import java.util.ArrayDeque

/**
 * Keeps the latest values posted (up to [capacity]) and replays the newest one to each new
 * subscriber, so a late listener still learns the current state.
 */
class AdHistory<T> @JvmOverloads constructor(private val capacity: Int = 20) {
    private val subject = BehaviorSubject.create<T>().toSerialized()
    private val history = ArrayDeque<T>()

    fun post(value: T) {
        synchronized(history) {
            history.addLast(value)
            while (history.size > capacity) {
                history.removeFirst()
            }
        }
        subject.onNext(value)
    }

    fun add(value: T) = post(value)

    /** The values kept, oldest first. */
    val items: List<T>
        get() = synchronized(history) { history.toList() }

    fun asObservable(): Observable<T> = subject.asObservable()

    fun events(): Observable<T> = asObservable()
}
