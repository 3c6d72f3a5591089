package flipboard.service

import flipboard.model.UserInfo
import flipboard.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import rx.Observable
import rx.schedulers.Schedulers
import java.io.IOException

/**
 * The content API's session-level calls (login, tracking pixels) and the names of its static
 * files.
 */
class Flap(private val manager: FlipboardManager) {

    /** Told when a user state sync with the server has finished. */
    interface SyncObserver {
        fun onSyncFinished(success: Boolean, message: String?)
    }

    /** The server answered that it is down for maintenance (HTTP 418). */
    class ServiceDownForMaintenanceException(message: String?) : IOException(message)

    /**
     * A GET of a tracking URL (an ad impression or click pixel) on behalf of the user. With
     * [fireAndForget] the answer is not waited for.
     */
    inner class TrackingRequest(val user: User) {
        @JvmField
        var fireAndForget = false

        fun send(url: String) {
            val request = Request.Builder().url(url).build()
            val call = manager.networkManager.client.newCall(request)
            if (fireAndForget) {
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        log.debug("tracking request failed: %s", e.message)
                    }

                    override fun onResponse(call: Call, response: okhttp3.Response) {
                        response.close()
                    }
                })
            } else {
                try {
                    call.execute().close()
                } catch (e: IOException) {
                    log.debug("tracking request failed: %s", e.message)
                }
            }
        }
    }

    /**
     * Logs in with email (or username) and password. The answer goes to the callback: a
     * successful one installs the user, a failed one is mapped to a [FlipboardManager.LoginMessage].
     */
    fun login(user: User, email: String, password: String, callback: FlipboardManager.FlapLoginCallback) {
        if (!manager.networkManager.isConnected()) {
            callback.failed(FlipboardManager.LoginMessage.OFFLINE, null)
            return
        }
        log.info("login for user %s", user.uid)
        manager.flapClient.api.login(email, password)
                .subscribeOn(Schedulers.io())
                .subscribe({ info: UserInfo? ->
                    when {
                        info == null -> callback.failed(FlipboardManager.LoginMessage.FAILED, null)
                        info.success -> callback.succeeded(info)
                        info.errorcode == ERROR_ACCOUNT_DISABLED -> callback.failed(FlipboardManager.LoginMessage.ACCOUNT_DISABLED, info.errormessage)
                        else -> callback.failed(FlipboardManager.LoginMessage.WRONG_CREDENTIALS, info.errormessage)
                    }
                }, { e: Throwable ->
                    val message = if (e is retrofit2.HttpException && e.code() == 418) FlipboardManager.LoginMessage.MAINTENANCE
                    else if (!manager.networkManager.isConnected()) FlipboardManager.LoginMessage.OFFLINE
                    else FlipboardManager.LoginMessage.FAILED
                    callback.failed(message, e.message)
                })
    }

    /** Logs out on the server. */
    fun logout(): Observable<*> = manager.flapClient.api.logout()

    companion object {
        val log: Log = Log.getLog("flap")

        /** The error code with which the server refuses a disabled account. */
        const val ERROR_ACCOUNT_DISABLED = 1107

        /** Whether the name is one of the static files the content API serves. */
        @JvmStatic
        fun isStaticFile(name: String): Boolean = WatchedFile.flapStaticFiles.contains(name)

        /**
         * The language a static file is asked for in: the language code, except Chinese, which is
         * split into the traditional (Taiwan, Hong Kong) and simplified scripts.
         */
        @JvmStatic
        fun getLanguage(language: String?, locale: String?): String? {
            if (language == "zh") {
                val region = locale?.substringAfter('_', "")?.uppercase()
                return if (region == "TW" || region == "HK" || region == "MO") "zh-Hant" else "zh-Hans"
            }
            return language
        }
    }
}
