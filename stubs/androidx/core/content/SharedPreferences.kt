// Stand-in for the Android KTX extension SharedPreferences.edit (androidx.core:core-ktx, not served here).
package androidx.core.content

import android.content.SharedPreferences

/** Runs action on an editor of these preferences, then applies (or, with commit, commits) it. */
inline fun SharedPreferences.edit(commit: Boolean = false, action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.action()
    if (commit) editor.commit() else editor.apply()
}
