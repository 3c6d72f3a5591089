package flipboard.json

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import flipboard.collect.CloseableIterator
import flipboard.collect.JsonParser
import java.io.InputStream
import java.io.InputStreamReader

object JsonUtil {
    /**
     * Reads a stream of JSON values one at a time: either a top-level array, whose elements are
     * returned, or values written one after another (a streamed feed). The stream is closed once
     * the last value has been read, or by close().
     */
    @JvmStatic
    fun <T> readStream(input: InputStream, cls: Class<T>): CloseableIterator<T> {
        val reader = JsonReader(InputStreamReader(input, Charsets.UTF_8))
        reader.isLenient = true
        return object : CloseableIterator<T> {
            private var started = false
            private var inArray = false
            private var closed = false

            private fun start() {
                if (!started) {
                    started = true
                    if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                        reader.beginArray()
                        inArray = true
                    }
                }
            }

            override fun hasNext(): Boolean {
                if (closed) return false
                start()
                val more = if (inArray) reader.hasNext() else reader.peek() != JsonToken.END_DOCUMENT
                if (!more) close()
                return more
            }

            override fun next(): T {
                if (!hasNext()) throw NoSuchElementException()
                return JsonParser.getGson().fromJson<T>(reader, cls)
            }

            override fun close() {
                if (!closed) {
                    closed = true
                    reader.close()
                }
            }
        }
    }
}
