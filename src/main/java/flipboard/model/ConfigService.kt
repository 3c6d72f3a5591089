package flipboard.model

import flipboard.collect.ModelObject

/**
 * A service the app can show content from or share to, as listed in the services config file:
 * what it supports and the icons and strings that stand for it.
 */
class ConfigService : ModelObject() {
    var id: String = ""
    var displayName: String? = null
    /** Domains whose content comes from this service. */
    var contentDomainURLs: List<String>? = null
    var icon32URL: String? = null
    var icon64URL: String? = null
    var iconAttributionGrayURL: String? = null
    var supportsLike: Boolean = false
    var supportsUnlike: Boolean = false
    var canShare: Boolean = false
    /** Content of the service needs a subscription (an account with premium access). */
    var isSubscriptionService: Boolean = false
    /** String keys of the share buttons' titles; a service without either offers no share. */
    var primaryShareButtonTitleKey: String? = null
    var secondaryShareButtonTitleKey: String? = null
    /** Set on the client when the entry came from the server's file. */
    @Transient
    var fromServer: Boolean = false
}
