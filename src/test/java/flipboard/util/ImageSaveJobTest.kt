package flipboard.util

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import flipboard.activities.AboutActivity
import flipboard.app.CoreInitializer
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Job 30: the user saves an item's image: asked for storage, the file lands in Downloads and a notification shows it. */
@RunWith(RobolectricTestRunner::class)
class ImageSaveJobTest {
    @Test
    fun savesTheImageAfterThePermissionIsGranted() {
        TestServer.start()
        CoreInitializer.initialize(RuntimeEnvironment.getApplication())
        // as on a device, the public Downloads folder lies inside the external storage
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath())
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val item = FeedItem().apply {
            id = "save-1"; type = "post"; title = "Night sky"
            sourceURL = TestServer.baseUrl + "articles/topic%2Fspace"
            image = Image(largeURL = TestServer.baseUrl + "images/night-sky.png?w=64&h=48").apply { original_width = 64; original_height = 48 }
        }

        ImageSaver.requestSaveImage(activity, item, null)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "night-sky.png")
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        TestServer.waitUntil { notifications.getNotification(5) != null }
        assertEquals(listOf(0x89.toByte(), 'P'.code.toByte()), saved.readBytes().take(2))
        assertEquals("Image saved to Downloads", ShadowToast.getTextOfLatestToast())
        // and the gallery is told of it
        assertEquals(setOf(saved.absolutePath), ShadowMediaScannerConnection.getSavedPaths())
    }
}
