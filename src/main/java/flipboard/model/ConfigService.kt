package flipboard.model

import flipboard.collect.ModelObject
import flipboard.res.R
import flipboard.service.FlipboardManager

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
    /** The colour of the service's sign-in tile in the contents (hex, without '#'). */
    var tocServiceTileColor: String? = null
    /** The text of that tile; without it, one that names the service. */
    var signInText: String? = null
    /** Set on the client when the entry came from the server's file. */
    @Transient
    var fromServer: Boolean = false

    /** What the service's sign-in tile says: signInText, else "Sign in to" the service; null without a name. */
    fun tocSignInText(): String? {
        return signInText ?: displayName?.let { FlipboardManager.instance.context.getString(R.string.toc_sign_in_to_service_format, it) }
    }
}
