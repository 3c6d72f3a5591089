package flipboard.fcm

import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.toolbox.messaging.EmptySubscriber
import flipboard.toolbox.subscribeOnIo
import flipboard.util.Log
import java.util.UUID

/**
 * The push token of this install and the user it is registered for. The token is kept in the
 * app's id preferences; a new user or a refresh registers it again.
 */
object FcmManager {
    private const val TOKEN_KEY = "push_token"
    private const val TOKEN_USER_KEY = "push_token_uid"
    private val log = Log.getLog("fcm")

    /** The current push token (made on first use). */
    @JvmStatic
    fun getToken(): String {
        val prefs = FlipboardManager.instance.idPrefs()
        return prefs.getString(TOKEN_KEY, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(TOKEN_KEY, it).remove(TOKEN_USER_KEY).apply()
        }
    }

    /** Keeps the token the messaging service handed over and registers it for the current user. */
    @JvmStatic
    fun setToken(token: String) {
        FlipboardManager.instance.idPrefs().edit().putString(TOKEN_KEY, token).remove(TOKEN_USER_KEY).apply()
        updateUser(FlipboardManager.instance.user)
    }

    /** Drops the token; the next registration uses a new one. */
    @JvmStatic
    fun refreshToken() {
        FlipboardManager.instance.idPrefs().edit().remove(TOKEN_KEY).remove(TOKEN_USER_KEY).apply()
        log.info("push token dropped")
    }

    /** Registers the token on the server for the user when it was registered for another one (or none). */
    @JvmStatic
    fun updateUser(user: User) {
        val token = getToken()
        val prefs = FlipboardManager.instance.idPrefs()
        if (prefs.getString(TOKEN_USER_KEY, null) != user.uid) {
            FlipboardManager.instance.flapClient.api.registerPushToken(token, user.uid)
                    .subscribeOnIo()
                    .doOnNext { response ->
                        if (response.success) {
                            prefs.edit().putString(TOKEN_USER_KEY, user.uid).apply()
                            log.info("push token %s registered for user %s", Log.obscure(4, token), user.uid)
                        }
                    }
                    .subscribe(EmptySubscriber())
        }
    }
}
