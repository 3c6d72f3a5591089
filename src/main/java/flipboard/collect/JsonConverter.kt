package flipboard.collect

import java.lang.reflect.Type

/**
 * Turns cached values into UTF-8 JSON bytes and back, for caches that store objects in files.
 */
class JsonConverter {
    fun toBytes(value: Any?): ByteArray = JsonParser.toJson(value).toByteArray(Charsets.UTF_8)

    /** Null for missing or empty data. */
    fun <T> fromBytes(bytes: ByteArray?, type: Type): T? {
        if (bytes == null || bytes.isEmpty()) return null
        return JsonParser.fromJson<T>(String(bytes, Charsets.UTF_8), type)
    }
}
