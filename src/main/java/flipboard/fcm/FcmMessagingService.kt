package flipboard.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import flipboard.collect.JsonParser
import flipboard.model.NotificationMessage
import flipboard.notifications.NotificationHelper

/**
 * The app's push messages: a message's data (a [NotificationMessage]'s fields as strings, its
 * group as JSON) is shown by [NotificationHelper]; a new token goes to [FcmManager].
 */
class FcmMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val fields = JsonObject()
        message.data.forEach { (key, value) ->
            fields.add(key, if (value.trimStart().startsWith("{")) com.google.gson.JsonParser.parseString(value) else JsonPrimitive(value))
        }
        NotificationHelper.showNotification(this, JsonParser.getGson().fromJson(fields, NotificationMessage::class.java))
    }

    override fun onNewToken(token: String) {
        FcmManager.setToken(token)
    }
}
