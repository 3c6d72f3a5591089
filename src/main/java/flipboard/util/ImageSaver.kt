/*
 * Saves a feed item's largest image into the public Downloads folder and then tells the user the
 * result. requestSaveImage asks for the write-storage permission and passes the answer to
 * SaveImageSubscriber. That subscriber either calls saveImage or shows a snackbar linking to app
 * settings. saveImage records a usage event, shows a loading dialog tagged "saving_image",
 * downloads the image, writes it to a unique file and registers it with the media store. Back on
 * the main thread it posts SavedImageNotification, dismisses the dialog and shows a success
 * message. Errors reach SaveFailureAction, which finds the same dialog by tag and offers a retry
 * that calls saveImage again.
 */
package flipboard.util

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.support.design.widget.Snackbar
import android.support.v4.app.DialogFragment
import android.support.v4.app.NotificationCompat
import android.support.v4.content.FileProvider
import android.view.View

import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.ActionDialog
import flipboard.gui.dialog.DialogCallback
import flipboard.gui.dialog.FlipboardDialogFragment
import flipboard.gui.dialog.LoadingDialog
import flipboard.gui.section.FeedItemTitles
import flipboard.model.FeedItem
import flipboard.notifications.NotificationBase
import flipboard.resources.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.messaging.EmptySubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.DisplayStyles

import java.io.File
import java.io.IOException

import okhttp3.HttpUrl
import okio.Okio

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

object ImageSaver {
    private val log = Log.getLog(Log.defaultEnabled, "imageSave")

    /**
     * cropSquare scales its square output down so that each side is at most this many pixels.
     */
    private var maxDimension = 512f

    @JvmStatic
    fun getLog(): Log {
        return log
    }

    /**
     * The canonical parent is compared with the canonical directory. A name such as "../x.jpg", a
     * symlink resolving elsewhere, or a nested path throws IOException, so nothing is written
     * outside the directory. On success the file is returned unchanged.
     */
    @Throws(IOException::class)
    private fun requireInside(dir: File, file: File): File {
        if (file.canonicalFile.parentFile != dir.canonicalFile) {
            throw IOException("Invalid file name: " + file.name)
        }
        return file
    }

    /**
     * Takes the centered square with side min(width, height). For example, 1200x800 gives x=200,
     * y=0, size=800, which is then scaled by 512/800 = 0.64 to a 512x512 result.
     */
    @JvmStatic
    fun cropSquare(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height

        val x: Int
        val y: Int
        val size: Int
        if (width > height) {
            x = (width - height) / 2
            y = 0
            size = height
        } else {
            x = 0
            y = (height - width) / 2
            size = width
        }

        // A null matrix keeps crops of 512 pixels or less at their own size.
        val matrix: Matrix?
        if (size > maxDimension) { // scale large images down to maxDimension
            val scale = maxDimension / size
            matrix = Matrix()
            matrix.setScale(scale, scale)
        } else {
            matrix = null
        }


        return Bitmap.createBitmap(bitmap, x, y, size, size, matrix, true)
    }

    @JvmStatic
    fun requestSaveImage(act: FlipboardActivity, feedItem: FeedItem, section: Section?) {
        val subscriber = SaveImageSubscriber(act, feedItem, section)
        act.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(subscriber)

    }

    @JvmStatic
    fun saveImage(act: FlipboardActivity, feedItem: FeedItem, section: Section?) {
        // An item that fails the check is reported and skipped before any usage event, dialog or
        // download.
        if (!ImageSaveChecker.canSaveImage(feedItem)) {
            ErrorReporter.report(IllegalStateException("Trying to save invalid image"), null)
            return
        }
        // track usage
        val saveUsage = UsageEvent.create(UsageEvent.EventAction.save_image, UsageEvent.EventCategory.general)
        if (section != null) {
            saveUsage.set(UsageEvent.CommonEventData.section_id, section.meta.remoteid)
        }
        saveUsage.set(UsageEvent.CommonEventData.item_id, feedItem.idString)
                .set(UsageEvent.CommonEventData.item_type, feedItem.type)
                .set(UsageEvent.CommonEventData.url, feedItem.sourceURL)
                .set(UsageEvent.CommonEventData.display_style, DisplayStyles.getDisplayStyle(feedItem))
                .submit()

        // Non-null is asserted here, so a null URL throws before any dialog is shown.
        val largestUrl = feedItem.largestUrl!!

        var loadingDialog: LoadingDialog? = null
        // The dialog is shown only for an active activity. The success and failure handlers find
        // it later by its "saving_image" tag, not by this local reference.
        if (act.isActive()) {
            loadingDialog = LoadingDialog()
            loadingDialog.setMessage(R.string.save_image_loading)
            loadingDialog.setIndeterminate()
            loadingDialog.setNotCancelable()
            loadingDialog.show(act.supportFragmentManager, "saving_image")
        }

        ImageManager.with(act).load(largestUrl).download()
                .map { response ->
                    try {
                        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        downloads.mkdirs()


                        // The URL is decoded before parsing, and its last path segment becomes the
                        // file name, so ".../photos/cat.jpg" gives "cat.jpg".
                        val httpUrl = HttpUrl.parse(Uri.decode(largestUrl))
                                ?: throw RuntimeException("Url to download was invalid: $largestUrl")
                        var name = httpUrl.pathSegments()[httpUrl.pathSize() - 1]

                        var file = requireInside(downloads, File(downloads, name))
                        // A clash puts the current millis before the extension: "cat.jpg" becomes
                        // "cat-<millis>.jpg". A name whose only dot is at index 0, such as ".jpg",
                        // takes the suffix at the end instead.
                        if (file.exists()) {
                            // keep the existing file and add the current time to the new name
                            val lastDotIndex = name.lastIndexOf('.', name.length - 1)
                            if (lastDotIndex > 0) {
                                name = name.substring(0, lastDotIndex) + "-" + System.currentTimeMillis() + name.substring(lastDotIndex)
                            } else {
                                name = name + "-" + System.currentTimeMillis()
                            }
                            // The changed name is checked again, because it must also stay
                            // directly inside Downloads.
                            file = requireInside(downloads, File(downloads, name))
                        }
                        file.createNewFile()

                        // `use` closes the sink even when readAll throws, and the response itself
                        // is closed in the finally block.
                        Okio.sink(file).use { sink -> response.source().readAll(sink) }

                        val values = ContentValues()

                        values.put(MediaStore.Images.ImageColumns.TITLE, FeedItemTitles.titleOf(feedItem))
                        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, FeedItemTitles.titleOf(feedItem))
                        values.put(MediaStore.Images.Media.DESCRIPTION, feedItem.description)
                        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, response.contentType().toString())
                        val parent = file.parentFile
                        val path = parent.absolutePath.lowercase()
                        val folder = parent.name.lowercase()
                        // The bucket ID is the hash of the lowercased parent path, and the bucket
                        // name is the lowercased folder name.
                        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode())
                        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, folder)
                        values.put(MediaStore.Images.ImageColumns.SIZE, file.length())
                        values.put("_data", file.absolutePath)

                        val context = FlipboardManager.instance.appContext


                        // From Android 10 on, MediaStore refuses a row that names its file; the
                        // written file is scanned in instead.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) context.contentResolver
                                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                        else MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf(response.contentType().toString()), null)

                        getLog().info("Image saved to %s", file.absoluteFile)
                        return@map file
                    } catch (ex: IOException) {
                        Log.main.warnException(ex)
                        throw RuntimeException(ex)
                    } finally {
                        try {
                            response.close()
                        } catch (ex: Exception) {
                            Log.main.warnException(ex)
                        }
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { savedFile ->
                    val notification = SavedImageNotification()
                    notification.file = savedFile
                    notification.show(act, "general_flipboard")
                }
                .doOnNext {
                    // The dialog is looked up only for an active activity, and it may be absent if
                    // it was never shown.
                    if (act.isActive()) {
                        val savingDialog = act.supportFragmentManager.findFragmentByTag("saving_image") as DialogFragment?
                        if (savingDialog != null) {
                            savingDialog.dismiss()
                        }
                    }
                    act.toaster().showMessage(act.getString(R.string.save_image_success))
                }
                .doOnError(SaveFailureAction(act, feedItem, section))
                .subscribe(EmptySubscriber())
    }

    /**
     * `file` is read when the notification is built. With null, the observable emits null instead
     * of a notification.
     */
    class SavedImageNotification(var file: File? = null) : NotificationBase(5) {

        override fun buildNotification(context: Context, channelId: String): Observable<Notification> {
            val file = file
                    ?: return Observable.just<Notification>(null)

            // The file is exposed through the app's FileProvider authority from resources, so
            // other apps receive a content URI and not a file path.
            val fileUri = FileProvider.getUriForFile(context, context.resources.getString(R.string.share_file_provider_authorities), file)


            val viewIntent = Intent(Intent.ACTION_VIEW)
            viewIntent.setDataAndType(fileUri, "image/*")
            // This flag lets the viewing app read the content URI.
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val pendingViewIntent = PendingIntent.getActivity(context, 0, viewIntent, PendingIntent.FLAG_IMMUTABLE)


            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/*"
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
            // This and the view intent share request code 0 and their flags. They stay distinct
            // because their actions differ.
            val pendingShareIntent = PendingIntent.getActivity(context, 0, shareIntent, PendingIntent.FLAG_IMMUTABLE)


            // One decoded bitmap supplies both the large picture and, through cropSquare, the
            // square large icon.
            val bitmap = BitmapFactory.decodeFile(file.absolutePath)


            val builder = NotificationCompat.Builder(context, "general_flipboard")
                    .setContentIntent(pendingViewIntent).setAutoCancel(true)
                    .setContentTitle(context.getString(R.string.save_image_success))
                    .addAction(R.drawable.material_share_white_24dp, context.getString(R.string.share_button), pendingShareIntent)
                    .setSmallIcon(R.drawable.flipboard_status_bar)
                    .setColor(AndroidUtil.getColor(context, R.color.brand_red))


            val bigPictureStyle = NotificationCompat.BigPictureStyle()
                    .bigLargeIcon(cropSquare(bitmap))
                    .bigPicture(bitmap)


            builder.setStyle(bigPictureStyle)

            return Observable.just(builder.build())
        }

    }

    /**
     * Receives the outcome of the permission request made by requestSaveImage.
     */
    class SaveImageSubscriber internal constructor(private val act: FlipboardActivity, private val feedItem: FeedItem, private val section: Section?) : EmptySubscriber<Boolean>() {

        /**
         * A granted permission starts the save. A refusal shows a long snackbar anchored on the
         * content view, or on android.R.id.content when that is null, with a button to app
         * settings.
         */
        override fun onNext(accepted: Boolean) {
            if (accepted) {
                ImageSaver.saveImage(act, feedItem, section)
            } else {
                val snackbar = Snackbar
                        .make(act.contentView() ?: act.findViewById(android.R.id.content), R.string.save_image_permission_required, Snackbar.LENGTH_LONG)
                        .setAction(R.string.settings_button, SettingsClickListener())


                snackbar.show()
            }
        }

        private inner class SettingsClickListener : View.OnClickListener {

            /**
             * The package URI opens the settings page for this app rather than the general
             * settings list.
             */
            override fun onClick(v: View) {
                // open the app's system settings so the permission can be granted there
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", act.packageName, null))
                act.startActivity(intent)
            }
        }
    }

    /**
     * Runs on any error in the save chain and does nothing if the activity is no longer active.
     * Otherwise it dismisses the "saving_image" dialog and shows a non-cancelable "save_failed"
     * dialog with retry and cancel.
     */
    private class SaveFailureAction(private val act: FlipboardActivity, private val feedItem: FeedItem, private val section: Section?) : Action1<Throwable> {

        override fun call(throwable: Throwable) {
            if (act.isActive()) {
                val loadingDialog = act.supportFragmentManager.findFragmentByTag("saving_image") as FlipboardDialogFragment?
                if (loadingDialog != null) {
                    loadingDialog.dismiss()
                }
                val dialog = ActionDialog()
                dialog.setTitle(R.string.save_image_failed)
                dialog.setNotCancelable()
                dialog.setPositiveButton(R.string.retry_button)
                dialog.setNegativeButton(R.string.cancel_button)
                dialog.listener = RetryCallback()
                dialog.show(act.supportFragmentManager, "save_failed")
            }
        }

        /**
         * Retry calls saveImage again with the same activity, item and section. It does not
         * request permission again. Any action other than POSITIVE does nothing here.
         */
        private inner class RetryCallback : DialogCallback() {

            override fun onDialogAction(dialogAction: DialogCallback.DialogAction, tag: String) {
                if (dialogAction == DialogCallback.DialogAction.POSITIVE) {
                    ImageSaver.saveImage(act, feedItem, section)
                }
            }
        }
    }

}
