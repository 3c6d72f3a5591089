package flipboard.notifications

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import flipboard.gui.board.HomeApp
import flipboard.model.NotificationMessage
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 16: the push token is registered for the user; pushes for the signed-in user, delivered to the app's messaging service, are shown, stacked per group and dismissed. */
@RunWith(RobolectricTestRunner::class)
class PushNotificationJobTest {
    /** A "followed you" push for [uid], as the messaging service receives it. */
    private fun followed(name: String, uid: String = "1001") = RemoteMessage.Builder("app").setData(mapOf(
            "uid" to uid, "group" to """{"type":"${NotificationMessage.TYPE_FOLLOWED_YOU}","actor":{"name":"$name"}}""")).build()

    @Test
    fun showStackAndDismiss() {
        HomeApp.start()
        val context = RuntimeEnvironment.getApplication()
        val manager = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        fun title() = manager.getNotification(1)?.extras?.getCharSequence("android.title")?.toString()
        // as Android delivers a push: to the app's service for the messaging event
        val declared = context.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.packageName), 0)
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(declared.single().serviceInfo.name) as Class<FirebaseMessagingService>
        val service = Robolectric.buildService(type).create().get()
        // a new token is registered on the server for the signed-in user
        service.onNewToken("token-2")
        TestServer.waitUntil { TestServer.server.store.pushTokens["1001"] == "token-2" }

        service.onMessageReceived(followed("Bob"))
        TestServer.waitUntil { title() == "Bob followed you" }
        service.onMessageReceived(followed("Carol"))
        TestServer.waitUntil { title() == "Bob and Carol followed you" }

        // the user clears it: its delete intent tells the app, and the stack starts again
        manager.getNotification(1).deleteIntent.send()
        TestServer.waitUntil { manager.getNotification(1) == null }
        service.onMessageReceived(followed("Dan"))
        TestServer.waitUntil { title() == "Dan followed you" }
        assertEquals(1, manager.allNotifications.size)
    }
}
