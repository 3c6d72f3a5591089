// Stand-in for the Firebase Remote Config SDK: keeps values in memory, no network.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.TreeSet

/**
 * Values are kept per namespace in three layers: the defaults set into it, the values last
 * activated, and a fetched set waiting for activateFetched(). With no server, fetch() takes what
 * the config holds (its defaults) as the fetched set. Reads look at the activated values first,
 * then the defaults.
 */
class FirebaseRemoteConfig private constructor() {

    private val defaults = HashMap<String, MutableMap<String, String>>()
    private val active = HashMap<String, Map<String, String>>()
    private var fetched: Map<String, Map<String, String>>? = null

    @Synchronized
    fun setDefaults(defaults: Map<String, Any?>) {
        setDefaults(defaults, DEFAULT_NAMESPACE)
    }

    @Synchronized
    fun setDefaults(defaults: Map<String, Any?>, namespace: String) {
        val values = HashMap<String, String>()
        for ((key, value) in defaults) {
            if (value != null) {
                values[key] = if (value is ByteArray) String(value, Charsets.UTF_8) else value.toString()
            }
        }
        this.defaults[namespace] = values
    }

    /** Completes at once and successfully, holding the current values as the fetched set. */
    @Synchronized
    fun fetch(): Task<Void> {
        fetched = defaults.mapValues { HashMap(it.value) }
        return Tasks.forResult(null)
    }

    /** Makes the fetched set the active values; false when nothing was fetched since the last activation. */
    @Synchronized
    fun activateFetched(): Boolean {
        val pending = fetched ?: return false
        active.clear()
        active.putAll(pending)
        fetched = null
        return true
    }

    @Synchronized
    private fun rawValue(key: String, namespace: String): String? =
            active[namespace]?.get(key) ?: defaults[namespace]?.get(key)

    /** The value for the key, or "" when it has none. */
    fun getString(key: String): String = getString(key, DEFAULT_NAMESPACE)

    fun getString(key: String, namespace: String): String = rawValue(key, namespace) ?: DEFAULT_VALUE_FOR_STRING

    /** True for "1", "true", "t", "yes", "y" and "on" in any case; false for anything else or no value. */
    fun getBoolean(key: String): Boolean = getBoolean(key, DEFAULT_NAMESPACE)

    fun getBoolean(key: String, namespace: String): Boolean {
        val value = rawValue(key, namespace)?.trim()?.lowercase() ?: return DEFAULT_VALUE_FOR_BOOLEAN
        return value in TRUE_VALUES
    }

    /** The value as a whole number, or 0 when it has none or it does not parse. */
    fun getLong(key: String): Long = getLong(key, DEFAULT_NAMESPACE)

    fun getLong(key: String, namespace: String): Long =
            rawValue(key, namespace)?.trim()?.toLongOrNull() ?: DEFAULT_VALUE_FOR_LONG

    /** Every key of the namespace, active or default, that starts with the prefix, in sorted order. */
    fun getKeysByPrefix(prefix: String): Set<String> = getKeysByPrefix(prefix, DEFAULT_NAMESPACE)

    @Synchronized
    fun getKeysByPrefix(prefix: String, namespace: String): Set<String> {
        val keys = TreeSet<String>()
        active[namespace]?.keys?.filterTo(keys) { it.startsWith(prefix) }
        defaults[namespace]?.keys?.filterTo(keys) { it.startsWith(prefix) }
        return keys
    }

    companion object {
        const val DEFAULT_NAMESPACE = "configns:firebase"
        const val DEFAULT_VALUE_FOR_STRING = ""
        const val DEFAULT_VALUE_FOR_BOOLEAN = false
        const val DEFAULT_VALUE_FOR_LONG = 0L
        private val TRUE_VALUES = setOf("1", "true", "t", "yes", "y", "on")

        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
