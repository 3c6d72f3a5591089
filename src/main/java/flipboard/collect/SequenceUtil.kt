package flipboard.collect

/** Drains the iterator into a list, then closes it. */
fun <T> CloseableIterator<T>.toList(): List<T> {
    // The sequence is fully read before close, so every element reaches the list.
    val list = asSequence().toList()
    close()
    return list
}
