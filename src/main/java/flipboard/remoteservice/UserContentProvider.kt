/*
 * Serves the signed-in user's Flipboard profile, tokens and device identifiers to provider callers
 * as a one-row cursor. onCreate initializes the app core first, so FlipboardManager is ready when
 * query reads its user, udid and tuuid. Writes are accepted but have no effect: update and delete
 * report zero rows, and insert returns the uri it was given.
 */
package flipboard.remoteservice

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import flipboard.app.CoreInitializer
import flipboard.service.FlipboardManager
import flipboard.service.User

/**
 * Publishes the current user's information through a content provider.
 */
class UserContentProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        CoreInitializer.initialize(context!!)
        return true
    }

    /**
     * The uri, projection, selection and sort order are ignored, so the cursor always has all ten
     * ALL_COLUMNS and holds zero or one row.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val cursor = MatrixCursor(ALL_COLUMNS)
        val user = FlipboardManager.instance.user
        if (user.isLoggedIn) {
            val flipboardAccount = user.getAccount("flipboard")
            val udid = FlipboardManager.instance.udid
            val tuuid = FlipboardManager.instance.tuuid
            // If the user is logged out, or the flipboard account, udid or tuuid is missing, an
            // empty cursor is returned rather than null.
            if (flipboardAccount != null && udid != null && tuuid != null) {
                val magazineCount = user.magazines.size
                // Values follow the ALL_COLUMNS order: "uid" gets the clamped value from
                // getUidString and "uid-long" gets the full uid.
                cursor.addRow(arrayOf<String?>(
                        flipboardAccount.screenName,
                        flipboardAccount.name,
                        flipboardAccount.image,
                        magazineCount.toString(),
                        getUidString(user),
                        flipboardAccount.userService.accessToken,
                        flipboardAccount.userService.refreshToken,
                        user.uid.toString(),
                        udid,
                        tuuid))
            }
        }
        return cursor
    }

    override fun update(uri: Uri, contentValues: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun insert(uri: Uri, contentValues: ContentValues?): Uri {
        return uri
    }

    override fun getType(uri: Uri): String {
        return "user"
    }

    companion object {
        private val ALL_COLUMNS = arrayOf(
                "username",
                "displayName",
                "avatar",
                "numberOfMagazine",
                "uid",
                "accessToken",
                "refreshToken",
                "uid-long",
                "udid",
                "tuuid")

        // Returns the uid as a string if it is below Integer.MAX_VALUE, otherwise "0".  As it turns out, this function is lossy
        private fun getUidString(user: User): String {
            // Example: a uid of 5 gives "5", but 3000000000 or exactly 2147483647 gives "0"
            // because the comparison is strict. Text that does not parse as a Long is also caught
            // and gives "0".
            val uidString = user.uid.toString()
            try {
                val value = uidString.toLong()
                if (value < Integer.MAX_VALUE) {
                    return uidString
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return "0"
        }
    }
}
