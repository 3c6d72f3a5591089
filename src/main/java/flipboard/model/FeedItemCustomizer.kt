/*
 * Links a reassignable url and an id to optional item customizations.
 */
package flipboard.model

import flipboard.collect.ModelObject

class FeedItemCustomizer(
        var url: String?,
        val id: String?,
        val customizations: FeedItemCustomizations?) : ModelObject()
