package flipboard.toolbox

import java.net.URLEncoder

/** Text made safe for HTTP. */
object HttpUtil {
    /** The URL encoded to be one query parameter value. */
    @JvmStatic
    fun escapeURL(url: String?): String = if (url == null) "" else URLEncoder.encode(url, "UTF-8")

    /** A header value with the characters HTTP forbids there (controls, non-ASCII) dropped. */
    @JvmStatic
    fun sanitizeHeader(value: String): String {
        val sb = StringBuilder(value.length)
        for (c in value) {
            if ((c == '\t' || c >= ' ') && c < '\u007f') {
                sb.append(c)
            }
        }
        return sb.toString()
    }
}
