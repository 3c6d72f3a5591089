/*
 * Immutable name, domain and value; data-class equality compares all three.
 */
package flipboard.model

import flipboard.collect.ModelObject

data class Cookie(
        val name: String,
        val domain: String,
        val value: String) : ModelObject()
