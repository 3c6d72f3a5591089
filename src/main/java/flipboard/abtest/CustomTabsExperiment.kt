package flipboard.abtest

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.service.globalSharedPrefs

object CustomTabsExperiment {
    /**
     * @return true if this device seems like a device where the user would've received
     * Firebase config values and used custom tabs with them.
     */
    @JvmStatic
    val isCustomTabsEnabled: Boolean
        get() = globalSharedPrefs.getBoolean("was_ever_external_beta", false)
            || FirebaseRemoteConfig.getInstance().getBoolean("use_custom_tabs")

    /**
     * A stored beta flag turns this on regardless of the remote value. Otherwise the
     * "warm_up_custom_tabs" config decides.
     */
    @JvmStatic
    val isWarmUpCustomTabsEnabled: Boolean
        get() = globalSharedPrefs.getBoolean("was_ever_external_beta", false)
                || FirebaseRemoteConfig.getInstance().getBoolean("warm_up_custom_tabs")
}
