package flipboard.toolbox

import java.io.File
import java.security.MessageDigest

/**
 * Ids and keys: hashing, blank checks, typed reads from parsed JSON maps, and file removal.
 */
object IdUtil {
    /** The SHA-1 of the text's UTF-8 bytes, as 40 lowercase hex digits. */
    @JvmStatic
    fun hash(text: String): String {
        val digest = MessageDigest.getInstance("SHA-1").digest(text.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(digest.size * 2)
        for (b in digest) {
            sb.append(String.format("%02x", b.toInt() and 0xff))
        }
        return sb.toString()
    }

    @JvmStatic
    fun isEmpty(text: CharSequence?): Boolean = text == null || text.isEmpty()

    @JvmStatic
    fun isBlank(text: CharSequence?): Boolean = text == null || text.isBlank()

    /** The nested map under the key, or null when the value is missing or not a map. */
    @JvmStatic
    fun getMap(map: Map<String, *>?, key: String): Map<String, Any?>? {
        @Suppress("UNCHECKED_CAST")
        return map?.get(key) as? Map<String, Any?>
    }

    /** The value under the key as text (numbers and booleans are written out), or null. */
    @JvmStatic
    fun getString(map: Map<String, *>?, key: String): String? = when (val value = map?.get(key)) {
        null -> null
        is String -> value
        // Gson reads JSON numbers in untyped maps as Double: a whole 1.0 is written "1"
        is Double -> if (value % 1.0 == 0.0 && Math.abs(value) < 1e15) value.toLong().toString() else value.toString()
        is Float -> if (value % 1f == 0f && Math.abs(value) < 1e7f) value.toLong().toString() else value.toString()
        is Number, is Boolean -> value.toString()
        else -> null
    }

    /** The value under the key as a boolean ("true"/"false" text too), or the default. */
    @JvmStatic
    fun getBoolean(map: Map<String, *>?, key: String, defaultValue: Boolean): Boolean = when (val value = map?.get(key)) {
        is Boolean -> value
        is String -> if (value.equals("true", true)) true else if (value.equals("false", true)) false else defaultValue
        is Number -> value.toInt() != 0
        else -> defaultValue
    }

    /** Deletes the file, or the folder with everything in it. Returns whether it is gone. */
    @JvmStatic
    fun delete(file: File?): Boolean {
        if (file == null || !file.exists()) return true
        return file.deleteRecursively()
    }
}
