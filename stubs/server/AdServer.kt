// Stand-in for the app's ad server (v3/ads/...): answers ad queries from data/ads.json and records impressions, clicks, metrics and tracking pixels.
package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.io.File

/**
 * A plain ad service: a query gets one of the ads of ads.json placed in its section ("sections"
 * lists remote ids, "*" any section); a device's queries for a section take those ads in turn.
 * An entry with a "waterfall" list answers all of its ads at once (the app tries them in order);
 * "brandsafety" names a key file of data/brandsafety/, served at v3/ads/brandsafety/<file>.
 * No ad for the section gives an empty answer (no fill). "ad_override" asks for an ad by id.
 * Impressions, clicks, metrics and tracking pixels (v3/ads/track/<name>) are stored with their
 * parameters.
 */
class AdServer(private val server: Server) {
    private val store = server.store
    private val turns = HashMap<String, Int>()

    fun handle(call: Call, path: String): Reply {
        val params = call.query.mapValues { it.value.joinToString(",") }
        return when {
            path == "query" -> query(call)
            path == "impression" || path == "click" || path == "metric" -> {
                store.adEvents.add(params + ("kind" to path))
                Reply.json(JsonObject().apply { addProperty("success", true) })
            }
            path.startsWith("brandsafety/") -> brandSafety(path.removePrefix("brandsafety/"))
            path.startsWith("track/") -> {
                store.adEvents.add(params + mapOf("kind" to "track", "name" to path.removePrefix("track/")))
                Reply(200, ByteArray(0), "image/gif")
            }
            else -> Reply.error(404, "no such ad endpoint: $path")
        }
    }

    @Synchronized
    private fun query(call: Call): Reply {
        val section = call.query["section_id"]?.firstOrNull() ?: return Reply.error(400, "section_id is required")
        val udid = call.query["udid"]?.firstOrNull() ?: ""
        val override = call.query["ad_override"]?.firstOrNull()
        val candidates = (store.adsData.getAsJsonArray("ads") ?: JsonArray()).map { it.asJsonObject }.filter { ad ->
            val sections = ad.getAsJsonArray("sections")?.map { it.asString } ?: listOf("*")
            if (override != null) ad.str("ad_id") == override else "*" in sections || section in sections
        }
        val ads = JsonArray()
        if (candidates.isNotEmpty()) {
            val key = "$udid/$section"
            val turn = turns[key] ?: 0
            turns[key] = turn + 1
            // an entry with a "waterfall" answers its ads together, to be tried in order
            val chosen = candidates[turn % candidates.size]
            val group = chosen.getAsJsonArray("waterfall")?.map { it.asJsonObject } ?: listOf(chosen)
            group.forEach { ads.add(prepare(it, section)) }
        }
        val answer = JsonObject().apply {
            addProperty("success", true)
            add("ads", ads)
        }
        return Reply.json(Images.expand(server.baseUrl, answer))
    }

    /**
     * A copy of the ad as sent: its item in the section with the ad's click value and trackers,
     * asset images and tracking pixels as URLs here.
     */
    private fun prepare(ad: JsonObject, section: String): JsonObject {
        val copy = ad.deepCopy()
        copy.remove("sections")
        copy.getAsJsonObject("item")?.addProperty("sectionID", section)
        copy.getAsJsonArray("assets")?.forEach { element ->
            val asset = element.asJsonObject
            asset.str("image")?.let { name ->
                asset.remove("image")
                asset.addProperty("url", Images.url(server.baseUrl, name))
                val size = Images.image(server.baseUrl, name)
                if (!asset.has("width")) asset.add("width", size.get("original_width"))
                if (!asset.has("height")) asset.add("height", size.get("original_height"))
            }
        }
        copy.str("brandsafety")?.takeIf { !it.contains("://") }?.let { copy.addProperty("brandsafety", server.baseUrl + "v3/ads/brandsafety/" + it) }
        for (key in listOf("impression_tracking_urls", "click_tracking_urls")) {
            val urls = copy.getAsJsonArray(key) ?: continue
            val out = JsonArray()
            urls.forEach { u -> out.add(JsonPrimitive(if (u.asString.contains("://")) u.asString else server.baseUrl + "v3/ads/track/" + u.asString)) }
            copy.add(key, out)
        }
        // the item that carries the ad reports its clicks with the ad's own click value and trackers
        copy.getAsJsonObject("item")?.let { item ->
            copy.get("click_value")?.let { item.add("clickValue", it) }
            copy.get("click_tracking_urls")?.let { item.add("clickTrackingUrls", it) }
        }
        return copy
    }

    /** The brand-safety key files of data/brandsafety/. */
    private fun brandSafety(name: String): Reply {
        val file = File(store.dataDir, "brandsafety/$name")
        if (name.contains("..") || name.contains('/') || !file.isFile) return Reply.error(404, "no such key file")
        return Reply(200, file.readBytes(), "application/json; charset=utf-8")
    }

    /** Forgets whose turn it is. */
    @Synchronized
    fun reset() = turns.clear()
}
