package flipboard.toolbox.rx

import rx.Observable

/**
 * For compose: passes items on one request at a time, so each is handled before the next one is
 * taken from the source.
 */
class OneByOne<T> : Observable.Transformer<T, T> {
    override fun call(source: Observable<T>): Observable<T> = source.rebatchRequests(1)
}
