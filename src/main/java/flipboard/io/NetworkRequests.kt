package flipboard.io

import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlipboardManager
import rx.Observable

/** Common handling of content API answers. */
object NetworkRequests {
    /**
     * The answers of the request, with a refused one ("success": false) turned into an error, and
     * each request counted as one the user waits on while it runs.
     */
    @JvmStatic
    fun <T> wrap(request: Observable<T>): Observable<T> {
        val count = FlipboardManager.getInstance().networkManager.userRequestCount
        return request
                .doOnSubscribe { count.incrementAndGet() }
                .doOnTerminate { count.decrementAndGet() }
                .map { answer ->
                    if (answer is FlipboardBaseResponse && !answer.success) {
                        throw IllegalStateException(answer.errormessage ?: "request refused (${answer.errorcode})")
                    }
                    answer
                }
    }
}
