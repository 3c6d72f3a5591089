package flipboard.collect

import java.io.Closeable

/** An iterator over a resource (a stream) that must be closed when done. */
interface CloseableIterator<T> : Iterator<T>, Closeable
