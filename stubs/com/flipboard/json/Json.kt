// Stand-in for the JSON package's entry point: hands JSON work to the serializer set into it, Gson until one is.
package com.flipboard.json

import com.google.gson.Gson
import java.lang.reflect.Type

object Json {

    private class GsonJsonSerializer(private val gson: Gson) : JsonSerializer {
        override fun toJson(value: Any?): String = gson.toJson(value)

        override fun fromJson(json: String, type: Type): Any? = gson.fromJson<Any?>(json, type)
    }

    @Volatile
    private var serializer: JsonSerializer = GsonJsonSerializer(Gson())

    @JvmStatic
    fun setJsonSerializer(serializer: JsonSerializer) {
        this.serializer = serializer
    }

    @JvmStatic
    fun getJsonSerializer(): JsonSerializer = serializer

    @JvmStatic
    fun toJson(value: Any?): String = serializer.toJson(value)

    @JvmStatic
    fun fromJson(json: String, type: Type): Any? = serializer.fromJson(json, type)

    @JvmStatic
    fun <T> fromJson(json: String, type: Class<T>): T? = type.cast(serializer.fromJson(json, type))
}
