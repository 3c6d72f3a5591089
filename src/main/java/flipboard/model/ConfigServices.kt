package flipboard.model

import flipboard.collect.ModelObject

/** The services config file: the content services and the read-later services. */
class ConfigServices : ModelObject() {
    var services: List<ConfigService> = emptyList()
    var readLaterServices: List<ConfigService>? = null
}
