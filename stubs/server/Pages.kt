// Stand-in for the app's servers: the web pages the items link to, made here from the items' own text.
package server

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.URLEncoder

/**
 * Article pages: an item's sourceURL in the data may be "article:<item id>" (or
 * "article:<section id>"); answers carry http://127.0.0.1:<port>/articles/<id>, which is a small
 * HTML page with the item's title, author, image and text that loads the reader's script and
 * style sheet; for a file data/pages/<id>.html (the app's terms, its privacy policy) that file is
 * the page. Media ("media:<file>") is served from data/media/; an MP4 that is not there is made as
 * one of [MEDIA_SECONDS] with no tracks (its movie header alone, which gives its length).
 */
object Pages {
    const val PLACEHOLDER = "article:"
    const val MEDIA_PLACEHOLDER = "media:"
    const val MEDIA_SECONDS = 30

    fun url(baseUrl: String, id: String): String = baseUrl + "articles/" + URLEncoder.encode(id, "UTF-8")

    fun serve(store: Store, baseUrl: String, id: String): Reply = synchronized(store) { build(store, baseUrl, id) }

    private fun build(store: Store, baseUrl: String, id: String): Reply {
        // the app's own pages (terms of use, privacy policy) are files of data/pages/
        File(store.dataDir, "pages/$id.html").takeIf { !id.contains('/') && !id.contains("..") && it.isFile }?.let {
            return Reply(200, it.readBytes(), "text/html; charset=utf-8")
        }
        val item = store.item(id)
        val html = if (item != null) {
            val image = item.str("image") ?: item.str("inlineImage")
            page(item.str("title") ?: "", buildString {
                item.str("authorDisplayName")?.let { append("<p class=\"byline\">By ${escape(it)}</p>") }
                image?.let { append("<img src=\"${Images.url(baseUrl, it)}\" alt=\"\">") }
                (item.str("text") ?: item.str("excerptText"))?.let { text ->
                    text.split("\n\n").forEach { append("<p>${escape(it)}</p>") }
                }
            })
        } else {
            val section = store.section(id) ?: return Reply.text(404, "no such page")
            page(section.str("title") ?: id, buildString {
                section.str("description")?.let { append("<p>${escape(it)}</p>") }
                section.getAsJsonArray("items")?.forEach { append("<h2>${escape(it.asJsonObject.str("title") ?: "")}</h2>") }
            })
        }
        return Reply(200, html.toByteArray(Charsets.UTF_8), "text/html; charset=utf-8")
    }

    fun media(store: Store, name: String): Reply {
        val file = File(store.dataDir, "media/$name")
        if (name.contains("..")) return Reply.text(404, "no such media")
        val type = when (name.substringAfterLast('.')) {
            "mp4" -> "video/mp4"
            "js" -> "application/javascript"
            "css" -> "text/css"
            else -> "application/octet-stream"
        }
        if (!file.isFile) return if (name.endsWith(".mp4")) Reply(200, mp4(MEDIA_SECONDS), type) else Reply.text(404, "no such media")
        return Reply(200, file.readBytes(), type)
    }

    /** An MP4 of [seconds] with no tracks: its file type box and a movie box with the movie header. */
    private fun mp4(seconds: Int): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).apply {
            writeInt(20); writeBytes("ftypisom"); writeInt(0x200); writeBytes("isom")
            writeInt(116); writeBytes("moov"); writeInt(108); writeBytes("mvhd")
            writeInt(0) // version 0, no flags
            writeInt(0); writeInt(0) // created, modified
            writeInt(1000); writeInt(seconds * 1000) // time units a second, length in them
            writeInt(0x10000); writeShort(0x100); write(ByteArray(10)) // rate 1.0, volume 1.0, reserved
            intArrayOf(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000).forEach { writeInt(it) } // unity matrix
            write(ByteArray(24)); writeInt(1) // pre-defined, next track id
        }
        return bytes.toByteArray()
    }

    /** An article page, with the reader's script and style sheet (data/media/) as a web page loads them. */
    private fun page(title: String, body: String): String =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${escape(title)}</title>" +
            "<link rel=\"stylesheet\" href=\"/media/article.css\"><script src=\"/media/flipmag-1.js\"></script></head>" +
            "<body><h1>${escape(title)}</h1>$body</body></html>"

    private fun escape(text: String): String = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
