package flipboard.notifications

import android.app.NotificationManager
import android.content.Context
import flipboard.gui.board.HomeApp
import flipboard.model.NotificationMessage
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 16: pushes for the signed-in user are shown, stacked per group and dismissed. */
@RunWith(RobolectricTestRunner::class)
class PushNotificationJobTest {
    private fun followed(name: String, uid: String = "1001") = NotificationMessage().apply {
        this.uid = uid
        group = NotificationMessage.Group().apply {
            type = NotificationMessage.TYPE_FOLLOWED_YOU
            actor = NotificationMessage.Actor().apply { this.name = name }
        }
    }

    @Test
    fun showStackAndDismiss() {
        HomeApp.start()
        val context = RuntimeEnvironment.getApplication()
        val manager = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        fun title() = manager.getNotification(1)?.extras?.getCharSequence("android.title")?.toString()

        NotificationHelper.showNotification(context, followed("Bob"))
        TestServer.waitUntil { title() == "Bob followed you" }
        NotificationHelper.showNotification(context, followed("Carol"))
        TestServer.waitUntil { title() == "Bob and Carol followed you" }

        // the user clears it: its delete intent tells the app, and the stack starts again
        manager.getNotification(1).deleteIntent.send()
        TestServer.waitUntil { manager.getNotification(1) == null }
        NotificationHelper.showNotification(context, followed("Dan"))
        TestServer.waitUntil { title() == "Dan followed you" }
        assertEquals(1, manager.allNotifications.size)
    }
}
