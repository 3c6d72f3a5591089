package flipboard.toolbox

import kotlin.reflect.KProperty

/**
 * A mutable property whose first value is made by [initializer] when it is first read.
 */
class RefProperty<T>(private val initializer: () -> T) {
    private var value: Any? = UNSET

    @Synchronized
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        if (value === UNSET) {
            value = initializer()
        }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    @Synchronized
    operator fun setValue(thisRef: Any?, property: KProperty<*>, newValue: T) {
        value = newValue
    }

    private object UNSET
}
