package flipboard.util

/** HTTP helpers, under the package some callers import: see [flipboard.toolbox.HttpUtil]. */
object HttpUtil {
    @JvmStatic
    fun sanitizeHeader(value: String): String = flipboard.toolbox.HttpUtil.sanitizeHeader(value)

    @JvmStatic
    fun escapeURL(url: String?): String = flipboard.toolbox.HttpUtil.escapeURL(url)
}
