package flipboard.toolbox

import flipboard.model.flapresponse.FlipboardBaseResponse
import rx.Observable

/** The text, or null when it is empty. */
fun nullIfEmpty(text: String): String? = text.takeIf { it.isNotEmpty() }

fun isNotNullOrEmpty(collection: Collection<*>?): Boolean = collection != null && collection.isNotEmpty()

fun equalsText(a: String?, b: String?, ignoreCase: Boolean): Boolean = a.equals(b, ignoreCase)

fun clamp(value: Float, min: Float, max: Float): Float = Math.max(min, Math.min(max, value))

fun clamp(value: Int, min: Int, max: Int): Int = Math.max(min, Math.min(max, value))

/** A server reply that says it failed. */
class FlapException(message: String?) : RuntimeException(message)

/** Passes successful replies on and turns failed ones into a [FlapException]. */
fun <T : FlipboardBaseResponse> Observable<T>.unwrapFlap(): Observable<T> = map {
    if (!it.success) throw FlapException(it.errormessage)
    it
}
