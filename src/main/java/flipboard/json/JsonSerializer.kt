package flipboard.json

import flipboard.collect.JsonParser

/** Writes models to JSON and reads them back, e.g. to make a deep copy of an item. */
object JsonSerializer {
    @JvmStatic
    fun toJson(obj: Any?): String = JsonParser.toJson(obj)

    @JvmStatic
    fun <T> fromJson(json: String?, cls: Class<T>): T? = JsonParser.fromJson(json, cls)
}
