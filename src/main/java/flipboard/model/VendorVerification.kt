/*
 * Carries a verification vendor's script, URL, key and parameters, all nullable.
 */
package flipboard.model

import flipboard.collect.ModelObject

class VendorVerification(
    val script: String?,
    val url: String?,
    val vendorKey: String?,
    val verificationParameters: String?
) : ModelObject()
