// Stand-in for an OMID session context: the partner with either a web view (HTML ad) or a script and verification resources (native ad).
package com.iab.omid.library.flipboard.adsession

import android.webkit.WebView

class AdSessionContext private constructor(
        val partner: Partner,
        val webView: WebView?,
        val omidJsScriptContent: String?,
        val verificationScriptResources: List<VerificationScriptResource>,
        val customReferenceData: String?) {

    val isHtml: Boolean
        get() = webView != null

    companion object {
        @JvmStatic
        fun createHtmlAdSessionContext(partner: Partner, webView: WebView, customReferenceData: String?): AdSessionContext {
            return AdSessionContext(partner, webView, null, emptyList(), customReferenceData)
        }

        @JvmStatic
        fun createNativeAdSessionContext(partner: Partner, omidJsScriptContent: String, verificationScriptResources: List<VerificationScriptResource>, customReferenceData: String?): AdSessionContext {
            return AdSessionContext(partner, null, omidJsScriptContent, verificationScriptResources.toList(), customReferenceData)
        }
    }
}
