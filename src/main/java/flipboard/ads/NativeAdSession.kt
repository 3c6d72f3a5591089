/*
 * Creates an OM SDK session for a native ad view and registers the view on it. The constructor
 * builds the configuration and loads the OM script. It turns each vendor verification with a valid
 * URL into a verification resource, with parameters when present. The Factory returns null when
 * OMID is not activated or setup throws, so callers must cope with having no session.
 */
package flipboard.ads

import android.content.Context
import android.view.View
import android.webkit.URLUtil
import com.iab.omid.library.flipboard.adsession.AdSession
import com.iab.omid.library.flipboard.adsession.AdSessionConfiguration
import com.iab.omid.library.flipboard.adsession.AdSessionContext
import com.iab.omid.library.flipboard.adsession.Owner
import com.iab.omid.library.flipboard.adsession.VerificationScriptResource
import flipboard.model.VendorVerification
import java.net.URL

open class NativeAdSession(nativeAdView: View, adContext: Context, verifications: List<VendorVerification>?, singleNativeAd: Boolean) : AdSessionWrapper() {

    final override val adSession: AdSession

    init {
        // create always passes false, so sessions made through the factory have a null second
        // owner.
        val adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(Owner.NATIVE, if (singleNativeAd) Owner.NATIVE else null)
        val omidJsScriptContent = OmidHelper.loadOmidScript(adContext)
        val verificationScriptResources = mutableListOf<VerificationScriptResource>()
        // A null list yields no resources. Entries without a URL, or whose URL fails
        // URLUtil.isValidUrl, are dropped without notice.
        verifications?.forEach { verification ->
            verification.url
                    ?.takeIf(URLUtil::isValidUrl)
                    ?.also {
                        verificationScriptResources.add(
                                verification.verificationParameters
                                        ?.let { params -> VerificationScriptResource.createVerificationScriptResourceWithParameters(verification.vendorKey, URL(it), params) }
                                        ?: VerificationScriptResource.createVerificationScriptResourceWithoutParameters(verification.vendorKey, URL(it))
                        )
                    }
        }
        // If the raw script could not be read, loadOmidScript returns an empty string, and that
        // string is passed through unchanged.
        val adSessionContext = AdSessionContext.createNativeAdSessionContext(OmidHelper.partner, omidJsScriptContent, verificationScriptResources, "")

        adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext).also {
            it.registerAdView(nativeAdView)
        }
    }

    companion object Factory {
        /**
         * Any exception from the constructor, such as URL construction failing, is logged and
         * turned into null.
         */
        fun create(nativeAdView: View, adContext: Context, verifications: List<VendorVerification>?): NativeAdSession? = try {
            if (OmidHelper.isActivated) NativeAdSession(nativeAdView, adContext, verifications, false) else null
        } catch (e: Exception) {
            OmidHelper.logger(e, null)
            null
        }
    }
}
