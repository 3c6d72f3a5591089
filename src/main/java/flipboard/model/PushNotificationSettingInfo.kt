/*
 * Holds push notification groups and looks up the settings of a group by its title key.
 */
package flipboard.model

import flipboard.collect.ModelObject

class PushNotificationSettingInfo : ModelObject() {

    public var groups: List<PushNotificationSettingGroup>? = null
        private set

    /**
     * Returns the settings of the first group whose titleKey equals the argument, or null if
     * groups is null or nothing matches.
     */
    fun getSettingsForGroup(groupTitleKey: String): List<String>? {
        return groups?.find { it.titleKey == groupTitleKey }?.settings
    }
}
