/*
 * Walks the save-image path through the real UI: opens a package section from a plain host
 * activity, waits for a post row, picks Save image from its overflow menu, grants the storage
 * permission and then checks the file in Downloads, the notification, the toast, the media scan
 * and the usage event.
 */
package flipboard.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Environment
import flipboard.app.R
import flipboard.curatedpackage.PackageAdapter
import flipboard.curatedpackage.PackageFeedActivity
import flipboard.curatedpackage.PostPackageItem
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.SectionTesting
import flipboard.start.AppLaunch
import flipboard.start.NewProcessRunner
import flipboard.testing.TestServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Job 30: the user saves a story's image from its menu: asked for storage, the file lands in
 * Downloads, a notification shows it and the save is counted.
 */
@RunWith(NewProcessRunner::class)
class ImageSaveJobTest {
    @Test
    fun savesAStorysImageFromItsMenuAfterThePermissionIsGranted() {
        // as on a device, the public Downloads folder lies inside the external storage
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath())
        SectionTesting.startApp()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        SectionNavigator.forSectionIdParams("sid/package-test", "Package test", "flipboard", "package").openSection(host, "test")
        // The section opens by starting an activity; following that intent yields the package
        // feed.
        val feed = AppLaunch.follow(shadowOf(host).nextStartedActivity) as PackageFeedActivity
        val list = feed.findViewById<ActivePageRecyclerViewWrapper>(R.id.package_feed_recyclerview_wrapper).recyclerView
        val rows = (list.adapter as PackageAdapter).items
        // Rows arrive after the feed loads from the server, so this polls for up to 10 seconds.
        TestServer.waitUntil(10000) { rows.any { it is PostPackageItem } }
        // Scrolling to the first post row and idling the looper briefly lets it be laid out, so
        // its overflow button can be tapped.
        list.scrollToPosition(rows.indexOfFirst { it is PostPackageItem })
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)

        AppLaunch.tap(feed, R.id.package_item_post_overflow)
        val popup = SectionTesting.popupList()
        // The menu entry is found by its text, not by position.
        val save = (0 until popup.adapter.count).first { popup.adapter.getItem(it).toString() == "Save image" }
        popup.performItemClick(popup.getChildAt(save), save, popup.adapter.getItemId(save))
        val asked = shadowOf(feed).lastRequestedPermission
        // Saving must first request exactly the write-storage permission.
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        // The grant is delivered by hand, as no dialog answers it here.
        feed.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "pt-g1.png")
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Waits until a notification with id 5 is posted before checking the file.
        TestServer.waitUntil { notifications.getNotification(5) != null }
        // The saved file must start with the first two bytes of the PNG signature.
        assertEquals(listOf(0x89.toByte(), 'P'.code.toByte()), saved.readBytes().take(2))
        assertEquals("Image saved to Downloads", ShadowToast.getTextOfLatestToast())
        // the gallery is told of it, and the save is counted
        assertEquals(setOf(saved.absolutePath), ShadowMediaScannerConnection.getSavedPaths())
        // The counted save arrives through the usage uploader, so it too is polled for.
        TestServer.waitUntil { TestServer.usageEvents().any { it.get("event_action")?.asString == "save_image" } }
    }
}
