/*
 * Builds property delegates that read and write shared preferences on every access, with no
 * caching in between. The key is the given key or, when that is null, the Kotlin property's name,
 * so renaming a property that has no explicit key changes where its value is stored.
 */
package flipboard.toolbox

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Properties stored in shared preferences, under the property's name unless a key is given.
 */
object PrefDelegates {
    fun boolean(prefs: SharedPreferences, key: String? = null, defaultValue: Boolean = false): ReadWriteProperty<Any?, Boolean> =
        object : ReadWriteProperty<Any?, Boolean> {
            override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean =
                prefs.getBoolean(key ?: property.name, defaultValue)

            // The write goes through apply(), which updates the in-memory preferences at once and
            // writes to disk in the background, so a read right after it already sees the new
            // value.
            override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
                prefs.edit().putBoolean(key ?: property.name, value).apply()
            }
        }

    fun string(prefs: SharedPreferences, key: String? = null, defaultValue: String? = null): ReadWriteProperty<Any?, String?> =
        object : ReadWriteProperty<Any?, String?> {
            override fun getValue(thisRef: Any?, property: KProperty<*>): String? =
                prefs.getString(key ?: property.name, defaultValue)

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
                prefs.edit().putString(key ?: property.name, value).apply()
            }
        }
}
