// Stand-in for the app's servers: the web pages the items link to, made here from the items' own text.
package server

import java.io.File
import java.net.URLEncoder

/**
 * Article pages: an item's sourceURL in the data may be "article:<item id>" (or
 * "article:<section id>"); answers carry http://127.0.0.1:<port>/articles/<id>, which is a small
 * HTML page with the item's title, author, image and text. Media ("media:<file>") is served from
 * data/media/.
 */
object Pages {
    const val PLACEHOLDER = "article:"
    const val MEDIA_PLACEHOLDER = "media:"

    fun url(baseUrl: String, id: String): String = baseUrl + "articles/" + URLEncoder.encode(id, "UTF-8")

    fun serve(store: Store, baseUrl: String, id: String): Reply = synchronized(store) { build(store, baseUrl, id) }

    private fun build(store: Store, baseUrl: String, id: String): Reply {
        val item = store.sections.values.asSequence()
            .mapNotNull { s -> s.getAsJsonArray("items")?.firstOrNull { it.isJsonObject && it.asJsonObject.str("id") == id }?.asJsonObject }
            .firstOrNull()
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
        if (name.contains("..") || !file.isFile) return Reply.text(404, "no such media")
        val type = if (name.endsWith(".mp4")) "video/mp4" else "application/octet-stream"
        return Reply(200, file.readBytes(), type)
    }

    private fun page(title: String, body: String): String =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${escape(title)}</title></head>" +
            "<body><h1>${escape(title)}</h1>$body</body></html>"

    private fun escape(text: String): String = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
