package flipboard.toolbox.rx

import rx.functions.Func1

/**
 * For flatMapIterable over a stream of iterables: each iterable as it is.
 */
class FlattenIterable<T> : Func1<Iterable<T>, Iterable<T>> {
    override fun call(items: Iterable<T>): Iterable<T> = items
}
