package flipboard.collect

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Carries a generic type to the JSON parser. Subclass it anonymously to capture the type argument,
 * e.g. `object : TypeToken<Map<String, String>>() {}`; a plain instance stands for Object.
 */
open class TypeToken<T> {
    val type: Type = (javaClass.genericSuperclass as? ParameterizedType)?.actualTypeArguments?.get(0) ?: Any::class.java
}
