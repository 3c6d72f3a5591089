package flipboard.remoteservice

import android.app.Activity
import android.content.Context
import android.content.Intent
import flipboard.gui.section.SectionNavigator
import flipboard.util.ActivityUtils

/**
 * Opens what links from other apps point at in the content library.
 */
object RemoteService {
    /**
     * Opens a library entry: a section ([contentType] "section" or none) or an item of the
     * [category] section. Returns false without an id.
     */
    @JvmStatic
    fun openLibraryItem(context: Context, category: String?, locale: String?, contentType: String?, itemId: String?): Boolean {
        if (itemId.isNullOrEmpty()) return false
        if (contentType == null || contentType == "section") {
            SectionNavigator.forSectionIdParams(itemId).launchSection(context, "library")
        } else {
            val intent = ActivityUtils.intentFor(context, itemId, category, false, "library")
            locale?.let { intent.putExtra("extra_locale", it) }
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
        return true
    }
}
