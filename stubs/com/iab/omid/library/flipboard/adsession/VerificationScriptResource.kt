// Stand-in for an OMID verification script resource: vendor key, script URL and optional parameters.
package com.iab.omid.library.flipboard.adsession

import java.net.URL

class VerificationScriptResource private constructor(val vendorKey: String?, val resourceUrl: URL, val verificationParameters: String?) {
    companion object {
        @JvmStatic
        fun createVerificationScriptResourceWithParameters(vendorKey: String?, resourceUrl: URL, verificationParameters: String?): VerificationScriptResource {
            require(!vendorKey.isNullOrEmpty()) { "VendorKey is null or empty" }
            require(!verificationParameters.isNullOrEmpty()) { "VerificationParameters is null or empty" }
            return VerificationScriptResource(vendorKey, resourceUrl, verificationParameters)
        }

        @JvmStatic
        fun createVerificationScriptResourceWithoutParameters(vendorKey: String?, resourceUrl: URL): VerificationScriptResource {
            return VerificationScriptResource(vendorKey, resourceUrl, null)
        }
    }
}
