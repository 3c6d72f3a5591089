package flipboard.util

import flipboard.service.FlipboardManager
import flipboard.toolbox.DimensionUtils
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Names the app in the requests it makes for downloads: a request without a User-Agent gets the
 * app's "package/version".
 */
class AppInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.header("User-Agent") != null) {
            return chain.proceed(request)
        }
        val agent = DimensionUtils.getUserAgentPair(FlipboardManager.instance.appContext).second
        return chain.proceed(request.newBuilder().header("User-Agent", HttpUtil.sanitizeHeader(agent)).build())
    }
}
