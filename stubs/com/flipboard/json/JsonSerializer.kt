// Stand-in for the JSON package's serializer type: turns objects into JSON text and back.
package com.flipboard.json

import java.lang.reflect.Type

interface JsonSerializer {
    fun toJson(value: Any?): String

    /** The value that the JSON text holds, read as the given type; null for JSON null. */
    fun fromJson(json: String, type: Type): Any?
}
