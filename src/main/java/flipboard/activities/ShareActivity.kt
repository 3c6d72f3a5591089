/*
 * Turns content shared from another app into an item and opens a share sheet for it over a blank,
 * transparent screen. onCreate reads the shared text and an optional stream URI. A web path
 * becomes the text, a plain-text file is read into the text, and any other file outside the app's
 * data directory becomes an image path. The first URL found in the text is the source; without one
 * the image path is used, and with neither the activity shows an error and finishes. Signed-out
 * users are asked to log in first, and then shareItem builds the item and posts the sheet.
 */
package flipboard.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.google.firebase.perf.metrics.AppStartTrace
import flipboard.gui.ShareSheet
import flipboard.model.FeedItem
import flipboard.resources.R
import flipboard.service.Section
import flipboard.toolbox.Codec
import flipboard.toolbox.DimensionUtils
import flipboard.usage.UsageTracker2
import flipboard.util.AccountHelper
import flipboard.util.LayoutDirections
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException

/**
 * Show dialog to share Android share intent
 */
class ShareActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.ShareActivity")
        super.onCreate(savedInstanceState)

        // Nothing is set up when the activity is already finishing once super.onCreate returns.
        if (isFinishing) {
            return
        }

        val extras = intent.extras

        // With no extras, no view is set and nothing is shared.
        if (extras != null) {
            prepareLaunch()

            val blankView = View(this)
            setContentView(blankView)
            // Makes the bottom sheet's backdrop fully transparent, with alpha 0.
            bottomSheetLayout.setBackgroundColor(0x00000000)
            bottomSheetLayout.setDefaultViewTransformer(null)

            var section: Section? = null
            if (extras.containsKey("extra_section_id")) {
                val user = flipboardManager.getUser()
                section = user.findSection(extras.getString("extra_section_id"))
            }

            // Falls back to "other_app" when the caller gives no navigation source.
            val navFrom = extras.getString("flipboard.extra.navigating.from", "other_app")
            var text: String? = extras.getString(Intent.EXTRA_TEXT)
            var imageUrl: String? = null
            val streamToShare: Any? = extras.get(Intent.EXTRA_STREAM)
            log.info("User wants to share this text: " + text)
            log.info("and these are the extras %s", extras)
            if (streamToShare is Uri) {
                log.info("User wants to share this URI: %s", streamToShare)

                val fileShared = LayoutDirections.getPathFromUri(streamToShare, this)
                if (fileShared != null) {
                    // A path that is really a web address is shared as text and replaces
                    // EXTRA_TEXT.
                    if (fileShared.startsWith("http://") || fileShared.startsWith("https://")) {
                        text = fileShared
                    } else if (isInsideAppDataDir(File(fileShared))) {
                        log.info("Ignoring shared file from the app data folder: %s", fileShared)
                    } else {
                        val sharedFile = File(fileShared)
                        val mimetype = Codec.getMimeType(sharedFile)
                        var isTextFile = false
                        if (mimetype != null) {
                            // Only a MIME type containing text/plain counts as text; a null type
                            // falls to the image branch.
                            if (mimetype.contains("text/plain")) {
                                isTextFile = true
                            }
                        }
                        if (isTextFile) {
                            log.info("User wants to share a text file, trying to read it: %s", fileShared)

                            // Reads at most 10000 chars in one read call; when the buffer fills,
                            // the last char becomes an ellipsis, so a 25000-char file is shared as
                            // its first 9999 chars plus '…'.
                            val MAX_SIZE = 10000
                            val cbuf = CharArray(MAX_SIZE)
                            var len = 0
                            try {
                                BufferedReader(FileReader(sharedFile)).use {
                                    len = it.read(cbuf, 0, MAX_SIZE)
                                    if (len == MAX_SIZE) {
                                        cbuf[MAX_SIZE - 1] = '\u2026'
                                    }
                                }
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }

                            // read returns -1 on an empty file, and len stays 0 on IOException;
                            // max(len, 0) turns both into an empty string.
                            text = String(cbuf, 0, Math.max(len, 0))
                        } else {
                            log.info("User wants to share this image: %s", fileShared)
                            imageUrl = fileShared
                        }
                    }
                }
            }

            var maybeSourceUrl: String? = null
            if (text != null) {
                val urls = DimensionUtils.getUrlsFromText(text)
                // Only the first URL in the text is used as the source.
                maybeSourceUrl = urls.firstOrNull()
            }

            if (maybeSourceUrl == null) {
                if (imageUrl == null) {
                    // There is no source URL to share, and we don't have a local image path either
                    toaster().showError(getString(R.string.flip_error_generic))
                    finish()
                    return
                } else {
                    // There is no source URL to share, so the image path is used; only paths without a scheme are accepted
                    val imageUri = Uri.parse(imageUrl)
                    if (!imageUri.isRelative) {
                        toaster().showError(getString(R.string.flip_error_generic))
                        finish()
                        return
                    }
                }
            }

            // Try to share this item
            if (!AccountHelper.isSignedIn()) {
                val signInCallback = ComposeLoginCallback(null)
                // The share continues in the callback only on success; on any other outcome the
                // activity finishes.
                AccountLoginActivity.requestLogin(this, "flip_compose", signInCallback) { success ->
                    if (success) {
                        shareItem(section, imageUrl, maybeSourceUrl, navFrom)
                    } else {
                        finish()
                    }
                }
            } else {
                shareItem(section, imageUrl, maybeSourceUrl, navFrom)
            }
        }
    }

    // Shows a share sheet for the item if possible
    private fun shareItem(section: Section?, imagePath: String?, sourceUrl: String?, navFrom: String) {
        val item = FeedItem()
        // A source URL wins over the image path; the image path, typed as an image, is used only
        // when no URL was found.
        if (sourceUrl != null) {
            item.setSourceURL(sourceUrl)
        } else {
            item.setSourceURL(imagePath)
            // the shared item is the image itself
            item.setType("image")
        }

        // Null only when neither a URL nor an image path reached this method.
        if (item.getSourceURL() != null) {
            // track from shared intent on third-party app
            val shareUsageEvent = UsageTracker2.createShareEvent(section?.meta?.getFeedType(), navFrom)
            shareUsageEvent.submit()

            // The dismiss, item and sheet-state listeners all receive this activity.
            val shareSheet = ShareSheet(this, section, item, navFrom, ShareSheetDismissListener(this))
            shareSheet.addListener(ShareSheetItemListener(this))
            bottomSheetLayout.addOnSheetStateChangeListener(ShareSheetStateListener(this))
            bottomSheetLayout.post(ShowShareSheetRunnable(this, shareSheet))
        } else {
            toaster().showError(getString(R.string.flip_error_generic))
        }
    }

    /**
     * Walks up from the file's canonical path, so symlinks and ".." segments are resolved before
     * comparing; for example, dataDir/files/x.txt matches at its grandparent.
     */
    private fun isInsideAppDataDir(file: File): Boolean {
        return try {
            val dataDir = File(applicationInfo.dataDir).canonicalFile
            var current: File? = file.canonicalFile
            while (current != null) {
                if (current == dataDir) {
                    return true
                }
                current = current.parentFile
            }
            false
        } catch (e: IOException) {
            // If either path cannot be resolved, the file counts as inside the data directory, so
            // the share ignores it.
            true
        }
    }

    override fun getPageName(): String {
        return "share"
    }

    public override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.ShareActivity")
        super.onResume()
    }

    public override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.ShareActivity")
        super.onStart()
    }
}
