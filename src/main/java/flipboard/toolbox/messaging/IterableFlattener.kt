package flipboard.toolbox.messaging

import rx.Observable
import rx.functions.Func1

/**
 * For flatMap: emits the elements of each iterable one by one (a null iterable emits nothing).
 */
open class IterableFlattener<T> : Func1<Iterable<T>?, Observable<T>> {
    override fun call(items: Iterable<T>?): Observable<T> =
        if (items == null) Observable.empty() else Observable.from(items)
}
