package flipboard.activities

import flipboard.res.R
import flipboard.service.FlipboardManager

/**
 * The ad server's base URL when the "adserver_baseurl" setting is not set (a resource, so a build
 * or a test can point it elsewhere).
 */
fun getAdServerBaseUrlDefault(): String = FlipboardManager.instance.appContext.getString(R.string.adserver_baseurl_default)
