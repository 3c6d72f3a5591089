package flipboard.toolbox

/** URL parts. */
object UrlUtil {
    /** Encodes one URL component (spaces as "%20"). */
    @JvmStatic
    fun encode(text: String?): String = Codec.encode(text)
}
