/*
 * Keeps each value in its own file under object_cache, with the file name derived from the key.
 * put writes to a .tmp file and renames it over the target, get returns null for a missing or
 * unparseable file, and all three methods synchronize on the instance.
 */
package flipboard.toolbox.cache

import flipboard.collect.JsonConverter
import java.io.File
import java.io.IOException
import java.lang.reflect.Type

/**
 * An [ObjectCache] that keeps each value in its own file under the given folder, written through
 * the converter. A value that can't be read back counts as missing.
 */
class FileCache(parentDir: File, private val converter: JsonConverter) : ObjectCache {
    private val dir = File(parentDir, "object_cache")

    private fun fileFor(key: String): File {
        // Characters other than letters, digits, '_', '-' and '.' become '_', so "a/b" and "a:b"
        // share the file "a_b".
        val name = key.map { if (it.isLetterOrDigit() || it == '_' || it == '-' || it == '.') it else '_' }.joinToString("")
        return File(dir, name)
    }

    @Synchronized
    override fun get(key: String, type: Type): Any? {
        val file = fileFor(key)
        if (!file.isFile) return null
        return try {
            converter.fromBytes<Any>(file.readBytes(), type)
        } catch (e: Exception) {
            null
        }
    }

    @Synchronized
    override fun put(key: String, value: Any?) {
        // Storing null deletes the entry.
        if (value == null) {
            remove(key)
            return
        }
        try {
            dir.mkdirs()
            val file = fileFor(key)
            val tmp = File(dir, file.name + ".tmp")
            tmp.writeBytes(converter.toBytes(value))
            if (!tmp.renameTo(file)) {
                file.delete()
                tmp.renameTo(file)
            }
        } catch (e: IOException) {
            android.util.Log.w("flip", "could not cache $key: $e")
        }
    }

    @Synchronized
    override fun remove(key: String) {
        fileFor(key).delete()
    }
}
