package flipboard.toolbox

import android.text.Html
import android.webkit.MimeTypeMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.URLConnection
import java.net.URLEncoder
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream

/**
 * Encodings: URL encoding, deflate, HTML stripping and file-type detection.
 */
object Codec {

    /** URL-encodes the text as UTF-8 (form encoding, spaces as "+"). */
    @JvmStatic
    fun urlEncode(text: String): String = URLEncoder.encode(text, "UTF-8")

    /** Encodes one path or query component: like [urlEncode] but spaces become "%20". */
    @JvmStatic
    fun encode(text: String?): String = if (text == null) "" else urlEncode(text).replace("+", "%20")

    @JvmStatic
    fun deflate(bytes: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(bytes.size / 2 + 16)
        DeflaterOutputStream(out, Deflater(Deflater.BEST_COMPRESSION)).use { it.write(bytes) }
        return out.toByteArray()
    }

    /** The plain text of an HTML fragment: tags dropped, entities decoded, whitespace trimmed. */
    @JvmStatic
    fun stripHTML(html: String?): String {
        if (html.isNullOrEmpty()) {
            return ""
        }
        if (html.indexOf('<') < 0 && html.indexOf('&') < 0) {
            return html.trim()
        }
        @Suppress("DEPRECATION")
        return Html.fromHtml(html).toString().replace('\u00a0', ' ').trim()
    }

    /** The last path segment of a URL, without its query or fragment. */
    @JvmStatic
    fun fileNameFromUrl(url: String?): String? {
        if (url == null) return null
        var path = url.substringBefore('#').substringBefore('?')
        path = path.trimEnd('/')
        val name = path.substringAfterLast('/')
        return name.takeIf { it.isNotEmpty() }
    }

    /**
     * The MIME type of a file: from its first bytes when it can be read, else from the name's
     * extension. Null when neither tells.
     */
    @JvmStatic
    fun fileType(file: File?, name: String?): String? {
        if (file != null && file.isFile) {
            try {
                FileInputStream(file).buffered().use { input ->
                    URLConnection.guessContentTypeFromStream(input)?.let { return it }
                }
            } catch (e: IOException) {
                // fall back to the name
            }
        }
        val fileName = name ?: file?.name ?: return null
        val extension = fileName.substringAfterLast('.', "").lowercase()
        if (extension.isEmpty()) return null
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: URLConnection.guessContentTypeFromName(fileName)
            ?: knownTypes[extension]
    }

    @JvmStatic
    fun getMimeType(file: File): String? = fileType(file, file.name)

    private val knownTypes = mapOf(
        "gif" to "image/gif", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png",
        "webp" to "image/webp", "txt" to "text/plain", "html" to "text/html", "htm" to "text/html",
        "mp4" to "video/mp4", "json" to "application/json"
    )
}
