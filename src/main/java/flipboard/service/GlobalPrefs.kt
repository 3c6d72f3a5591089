package flipboard.service

import android.content.Context
import android.content.SharedPreferences

/** A lazy val to get access to SharedPreferences object to store global preferences. */
val globalSharedPrefs: SharedPreferences by lazy {
    // Opened on first access and then shared. MODE_PRIVATE keeps the file to this app.
    FlipboardManager.instance.appContext.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
}
