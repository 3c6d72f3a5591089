// Stand-in for the IAB OMID SDK entry point: activation by API version, no measurement or network.
package com.iab.omid.library.flipboard

import android.content.Context

object Omid {
    private const val VERSION = "1.2.0-stub"

    @Volatile
    private var active = false

    @JvmStatic
    fun getVersion(): String = VERSION

    /** Activates when the given API version is this SDK's; true when active afterwards. */
    @JvmStatic
    fun activateWithOmidApiVersion(version: String, context: Context): Boolean {
        if (version == VERSION) {
            active = true
        }
        return active
    }

    @JvmStatic
    fun isActive(): Boolean = active
}
