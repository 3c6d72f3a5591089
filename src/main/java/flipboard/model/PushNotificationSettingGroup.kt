/*
 * Names a group of push notification settings by a title key. Both fields stay null until set and
 * can only be assigned inside the class.
 */
package flipboard.model

import flipboard.collect.ModelObject

class PushNotificationSettingGroup : ModelObject() {

    companion object {
        const val TITLE_KEY_CONTENT = "PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_CONTENT"
        const val TITLE_KEY_SOCIAL = "PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_SOCIAL"
    }

    public var titleKey: String? = null
        private set
    public var settings: List<String>? = null
        private set
}
