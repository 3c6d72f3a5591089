package flipboard.toolbox.cache

import java.lang.reflect.Type

/** A store of objects by key that outlives the process. */
interface ObjectCache {
    /** The value stored under the key, read back as the given type; null when there is none. */
    fun get(key: String, type: Type): Any?

    fun put(key: String, value: Any?)

    fun remove(key: String)
}
