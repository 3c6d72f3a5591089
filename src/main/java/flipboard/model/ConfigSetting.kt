package flipboard.model

import com.google.gson.annotations.SerializedName
import flipboard.collect.ModelObject
import flipboard.service.FlipboardManager

/**
 * The app settings the server sends (a remote JSON file); field names are the JSON keys. A key
 * the file lacks keeps the default here. Times are in seconds unless the name says otherwise.
 */
class ConfigSetting : ModelObject() {
    // Feeds
    @JvmField var FeedFetchInitialItemCount: Int = 20
    @JvmField var FeedFetchLoadMoreItemCount: Int = 20
    /** Item limit for the notification feeds; below 0 uses FeedFetchInitialItemCount. */
    @JvmField var NotificationFetchLimitOverride: Int = -1
    @JvmField var LogUpdateFeedFailuresCausedByNetworkErrors: Boolean = false

    // Home and sections
    @JvmField var MaxStateRestoreAgeSeconds: Int = 30 * 60
    @JvmField var FollowDiscoveryTopicWhiteList: List<String> = emptyList()
    @JvmField var FollowDiscoveryInjectionMinimumRefreshInterval: Int = 24 * 60 * 60
    @JvmField var EnableSuggestedFollows: Boolean = true
    @JvmField var EnableRainbowUnderlineInHome: Boolean = false
    @JvmField var DefaultMagazineImageURLString: String? = null

    // Web pages and images
    @JvmField var AllowUsingPreloadedArticleContent: Boolean = true
    @JvmField var AllowSharingImageData: Boolean = true
    /** Packages never offered when a web link is opened with another app. */
    @JvmField var WebViewAppIntentBlacklist: List<String> = emptyList()
    /** Domains whose images may not be saved. */
    @JvmField var PhotoSaveDomainBlacklist: List<String> = emptyList()
    /**
     * The referrer given with web pages opened from the app; %s is the escaped page url. Without
     * one in the file, the app's own android-app:// referrer.
     */
    @SerializedName("WebViewRefererString")
    private var webViewRefererString: String? = null
    val WebViewRefererString: String
        get() = webViewRefererString ?: "android-app://${FlipboardManager.instance.appContext.packageName}/?url=%s"
    @JvmField var TermsOfUseURLString: String? = null
    @JvmField var PrivacyPolicyURLString: String? = null

    // Ads
    @JvmField var EnableAdXNativeAd: Boolean = false
    @JvmField var DisableOpenMeasurementSDK: Boolean = false
    @JvmField var DfpMraidAdsTimeoutSeconds: Long = 10
    @JvmField var EnableBrandSafetyPerformanceTracking: Boolean = false

    // Accounts
    @JvmField var InvalidateSessionWhenUserLogsOut: Boolean = true
    @JvmField var FacebookSingleSignOnReadPermissions: String = "public_profile,email"

    // First-run reminder notification
    @JvmField var FirstRunNotificationInitialDelay: Int = 24 * 60 * 60
    @JvmField var FirstRunNotificationRepeatDelay: Int = 2 * 24 * 60 * 60
    @JvmField var FirstRunNotificationMaxTimes: Int = 2

    // Updates
    @JvmField var AppLatestVersion: String? = null
    @JvmField var AppMinimumVersion: String? = null
    @JvmField var AppDownloadURL: String? = null
    /** At most this many update alerts; 0 or less for no limit. */
    @JvmField var MaxUpdateAlerts: Int = 3
    @JvmField var MinLaunchesToDisplayUpdate: Int = 3

    // Rating prompt and happy users
    /** Where the rating prompt sends the user; no prompt without it. */
    @JvmField var AppRatingURL: String? = null
    @JvmField var MaxTimesToDisplayRateMe: Int = 3
    @JvmField var MinLaunchesToDisplayRateMe: Int = 10
    @JvmField var MinTimeToDisplayRateMe: Int = 7 * 24 * 60 * 60
    @JvmField var MinTimeToDisplayRateMeAfterRateLater: Int = 14 * 24 * 60 * 60
    /** Days over which app launches are counted, and how many there must be. */
    @JvmField var ActiveUserMinimumAppUsesPeriod: Int = 7
    @JvmField var ActiveUserMinimumAppUsesLastPeriod: Int = 3
    @JvmField var HappyUserMinimumDaysSinceLastCrash: Int = 7
    @JvmField var HappyUserMinimumDetailViewsSinceLastCrash: Int = 10
    /** When set, only users who picked the app's own language count as happy. */
    @JvmField var HappyUserHasOwnLocale: Boolean = false

    // Companion app
    @JvmField var InstallFlipboardShortcutFromBriefing: Boolean = false
    @JvmField var EnableFlipboardIconInAppDrawerFromBriefing: Boolean = false
}
