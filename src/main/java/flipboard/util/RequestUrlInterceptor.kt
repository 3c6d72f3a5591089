package flipboard.util

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Rebuilds each request with its own URL string before passing it on.
 */
object RequestUrlInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val requestUrl = original.url().toString()
        // Passes on a copy rebuilt from the original request's URL string.
        return chain.proceed(original.newBuilder().url(requestUrl).build())
    }
}
