/*
 * Loads the service list from the cached services.json WatchedFile as soon as this object is first
 * used, and builds three lookups from it: services by id, services by content domain, and the
 * read-later list. It reloads every time the file posts to its readyObservable. Each getter
 * returns an empty collection until a parse succeeds. A failed read or parse keeps whatever was
 * loaded before.
 */
package flipboard.service

import flipboard.collect.JsonParser
import flipboard.model.ConfigService
import flipboard.model.ConfigServices
import rx.functions.Action1

/** An object containing mappings of all services and read later services. */
object ServiceRegistry {
    /**
     * Null until loadServices parses a file; the getters turn null into an empty collection.
     */
    private var servicesById: Map<String, ConfigService>? = null
    private var servicesByDomain: Map<String, ConfigService>? = null
    private var readLaterServices: List<ConfigService>? = null

    init {
        val services = FlipboardManager.instance.getCachedFile("services.json")
        loadServices(services)

        // Each later post, such as one after a successful fetch, rebuilds all three lookups from
        // the new local bytes.
        services.readyObservable.doOnNext(Action1<WatchedFile> { onServicesChanged(it) }).subscribe()
    }

    fun onServicesChanged(file: WatchedFile) {
        loadServices(file)
    }

    private fun loadServices(file: WatchedFile) {
        val services = file.readLocalBytes()
        if (services != null) {
            val cs = JsonParser.fromJson(services, ConfigServices::class.java)
            if (cs != null) {
                // New maps are filled completely and only then assigned to the fields, so a
                // rebuild replaces the old maps rather than changing them.
                val servicesById = LinkedHashMap<String, ConfigService>()
                val servicesByDomain = LinkedHashMap<String, ConfigService>()

                for (service in cs.services) {
                    service.fromServer = true
                    // A duplicate id replaces the earlier entry.
                    servicesById.put(service.id, service)
                    val contentDomainURLs = service.contentDomainURLs
                    if (contentDomainURLs != null) {
                        for (domain in contentDomainURLs) {
                            // If two services list the same domain, the one parsed last wins.
                            servicesByDomain.put(domain, service)
                        }
                    }
                }

                if (cs.readLaterServices != null) {
                    for (service in cs.readLaterServices!!) {
                        // Read-later services share the id map, so one with the same id as a
                        // regular service replaces it there.
                        servicesById.put(service.id, service)
                    }
                }
                readLaterServices = cs.readLaterServices
                ServiceRegistry.servicesById = servicesById
                ServiceRegistry.servicesByDomain = servicesByDomain
            }
        }
    }

    /** Returns a map with services with services ids as keys. */
    fun getServicesById(): Map<String, ConfigService> {
        return servicesById ?: emptyMap()
    }

    /** Returns a map with services with service domains as keys. */
    fun getServicesByDomain(): Map<String, ConfigService> {
        return servicesByDomain ?: emptyMap()
    }

    /** Returns a list of read it later services. */
    fun getReadLaterServices(): List<ConfigService> {
        return readLaterServices ?: emptyList()
    }
}
