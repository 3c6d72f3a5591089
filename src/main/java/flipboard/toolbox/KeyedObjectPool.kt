package flipboard.toolbox

/**
 * Keeps released objects for reuse, grouped by key: at most [maxPerKey] per key and [maxTotal]
 * in all. Objects beyond that are dropped.
 */
class KeyedObjectPool<K>(private val maxPerKey: Int, private val maxTotal: Int) {
    private val pool = LinkedHashMap<K, ArrayList<Any>>()
    private var total = 0

    /** Takes a kept object of the given type for the key, or null when there is none. */
    @Synchronized
    fun <T> acquire(key: K, type: Class<T>): T? {
        val list = pool[key] ?: return null
        val index = list.indexOfLast { type.isInstance(it) }
        if (index < 0) return null
        total--
        return type.cast(list.removeAt(index))
    }

    /** Keeps the object for the key; returns false when the pool is full. */
    @Synchronized
    fun release(key: K, obj: Any): Boolean {
        val list = pool.getOrPut(key) { ArrayList() }
        if (list.size >= maxPerKey || total >= maxTotal || list.any { it === obj }) return false
        list.add(obj)
        total++
        return true
    }

    @Synchronized
    fun clear() {
        pool.clear()
        total = 0
    }
}
