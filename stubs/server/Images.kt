// Stand-in for the app's servers: the images the data names, made here as small PNGs.
package server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.util.zip.CRC32
import java.util.zip.Deflater

/**
 * Images: the data names an image ("name" or "name@WIDTHxHEIGHT"); answers carry
 * http://127.0.0.1:<port>/images/<name>.png, served from data/images/<name>.png when that file
 * exists, else drawn here: a two-colour PNG whose colours come from the name.
 */
object Images {
    /** Marks an image name inside stored data; [expand] turns it into a URL. */
    const val PLACEHOLDER = "image:"

    /** Keys whose value is an Image object; a bare name there becomes one. */
    private val IMAGE_KEYS = setOf("image", "inlineImage", "posterImage", "albumArtImage", "authorImage", "tileImage", "brick",
        "mastheadLogoLight", "mastheadLogoDark", "profileImage")

    /** Keys whose value is an image URL. */
    private val URL_KEYS = setOf("imageURL", "imageUrl", "url_image")

    private const val DEFAULT_WIDTH = 640
    private const val DEFAULT_HEIGHT = 480

    fun url(baseUrl: String, name: String): String = baseUrl + "images/" + name.substringBefore('@') + ".png" + size(name).let { (w, h) -> "?w=$w&h=$h" }

    private fun size(name: String): Pair<Int, Int> {
        val spec = name.substringAfter('@', "")
        val w = spec.substringBefore('x').toIntOrNull()
        val h = spec.substringAfter('x', "").toIntOrNull()
        return Pair(w ?: DEFAULT_WIDTH, h ?: DEFAULT_HEIGHT)
    }

    /** An Image object (the model's field names) for the named image. */
    fun image(baseUrl: String, name: String): JsonObject {
        val (w, h) = size(name)
        val base = baseUrl + "images/" + name.substringBefore('@') + ".png"
        return JsonObject().apply {
            addProperty("smallURL", "$base?w=${w / 4}&h=${h / 4}")
            addProperty("mediumURL", "$base?w=${w / 2}&h=${h / 2}")
            addProperty("largeURL", "$base?w=$w&h=$h")
            addProperty("original_width", w)
            addProperty("original_height", h)
        }
    }

    /** A copy of the answer with every image name replaced by its URL or Image object. */
    fun expand(baseUrl: String, element: JsonElement?): JsonElement? {
        return when {
            element == null || element.isJsonNull -> element
            element.isJsonArray -> JsonArray().also { out -> element.asJsonArray.forEach { out.add(expand(baseUrl, it)) } }
            element.isJsonObject -> {
                val out = JsonObject()
                for ((key, value) in element.asJsonObject.entrySet()) {
                    val name = (value as? JsonPrimitive)?.takeIf { it.isString }?.asString?.removePrefix(PLACEHOLDER)
                    out.add(key, when {
                        // an address (a photo the app sent) is an Image object too, at that address
                        name != null && key in IMAGE_KEYS -> if (name.contains("://")) JsonObject().apply { addProperty("largeURL", name) } else image(baseUrl, name)
                        name != null && key in URL_KEYS && !name.contains("://") -> JsonPrimitive(url(baseUrl, name))
                        else -> expand(baseUrl, value)
                    })
                }
                out
            }
            element.isJsonPrimitive && element.asJsonPrimitive.isString && element.asString.startsWith(PLACEHOLDER) ->
                JsonPrimitive(url(baseUrl, element.asString.removePrefix(PLACEHOLDER)))
            element.isJsonPrimitive && element.asJsonPrimitive.isString && element.asString.startsWith(Pages.PLACEHOLDER) ->
                JsonPrimitive(Pages.url(baseUrl, element.asString.removePrefix(Pages.PLACEHOLDER)))
            element.isJsonPrimitive && element.asJsonPrimitive.isString && element.asString.startsWith(Pages.MEDIA_PLACEHOLDER) ->
                JsonPrimitive(baseUrl + "media/" + element.asString.removePrefix(Pages.MEDIA_PLACEHOLDER))
            else -> element
        }
    }

    /** GET images/<name>.png[?w=&h=]. */
    fun serve(store: Store, file: String, query: Map<String, List<String>>): Reply {
        val name = file.removeSuffix(".png")
        if (name.isEmpty() || name.contains('/') || name.contains("..")) return Reply.error(404, "no such image")
        val kept = File(store.dataDir, "images/$name.png")
        if (kept.isFile) return Reply(200, kept.readBytes(), "image/png")
        val w = (query["w"]?.firstOrNull()?.toIntOrNull() ?: DEFAULT_WIDTH).coerceIn(1, 2048)
        val h = (query["h"]?.firstOrNull()?.toIntOrNull() ?: DEFAULT_HEIGHT).coerceIn(1, 2048)
        return Reply(200, png(name, w, h), "image/png", mapOf("Cache-Control" to "max-age=86400"))
    }

    /** A PNG of the size: the top half in one colour, the bottom in a darker one, both from the name. */
    fun png(name: String, width: Int, height: Int): ByteArray {
        val hash = name.hashCode()
        val r = 64 + (hash and 0x7f)
        val g = 64 + (hash shr 8 and 0x7f)
        val b = 64 + (hash shr 16 and 0x7f)
        val raw = ByteArrayOutputStream()
        for (y in 0 until height) {
            raw.write(0) // no filter
            val shade = if (y < height / 2) 1.0 else 0.6
            for (x in 0 until width) {
                raw.write((r * shade).toInt())
                raw.write((g * shade).toInt())
                raw.write((b * shade).toInt())
            }
        }
        val deflater = Deflater()
        deflater.setInput(raw.toByteArray())
        deflater.finish()
        val compressed = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer))
        }
        deflater.end()
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        val header = ByteArrayOutputStream()
        DataOutputStream(header).apply {
            writeInt(width)
            writeInt(height)
            writeByte(8) // bit depth
            writeByte(2) // truecolour
            writeByte(0)
            writeByte(0)
            writeByte(0)
        }
        chunk(out, "IHDR", header.toByteArray())
        chunk(out, "IDAT", compressed.toByteArray())
        chunk(out, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        val stream = DataOutputStream(out)
        stream.writeInt(data.size)
        val typeBytes = type.toByteArray(Charsets.US_ASCII)
        stream.write(typeBytes)
        stream.write(data)
        val crc = CRC32()
        crc.update(typeBytes)
        crc.update(data)
        stream.writeInt(crc.value.toInt())
    }
}
