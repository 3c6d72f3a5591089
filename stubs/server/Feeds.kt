// Stand-in for the app's servers: the feeds of v1/users/updateFeed, made from the Store's sections.
package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * A feed is a stream of items, each with the sectionID of the section asked for: first a "meta"
 * item with the section's data, then the items, then a "meta" item with eOS that ends the section.
 * Pages hold `limit` items; the last item of a page that has a next one carries its nextPageKey.
 */
class Feeds(private val store: Store) {
    private val loadedAt = System.currentTimeMillis() / 1000

    /** What a section's feed holds: its data (a FeedSection) and its items, all of them. */
    class Content(val section: JsonObject, val items: List<JsonObject>, val action: String? = null)

    /** The first page of each section; items the app holds (known) go abbreviated: id and sectionID only. */
    fun refresh(out: JsonArray, sectionId: String, user: UserRecord, sessionEnded: Boolean, limit: Int, known: Set<String>, extra: List<String>) {
        val content = content(sectionId, user, sessionEnded, extra)
        if (content == null) {
            out.add(end(sectionId, 0, 0, "This section is not available"))
            return
        }
        if (content.action != null) {
            out.add(JsonObject().apply {
                addProperty("type", "meta")
                addProperty("sectionID", sectionId)
                addProperty("eOS", true)
                addProperty("action", content.action)
                addProperty("service", "flipboard")
            })
            return
        }
        out.add(JsonObject().apply {
            addProperty("type", "meta")
            addProperty("sectionID", sectionId)
            add("section", content.section)
        })
        invite(sectionId, user)?.let { out.add(it) }
        val page = content.items.take(limit)
        page.forEachIndexed { i, item ->
            val id = item.str("id")
            val entry = if (id != null && id in known) JsonObject().apply {
                addProperty("id", id)
                addProperty("sectionID", sectionId)
            } else serve(item, sectionId)
            if (i == page.size - 1 && limit < content.items.size) entry.addProperty("nextPageKey", pageKey(limit))
            out.add(entry)
        }
        out.add(end(sectionId, content.items.size, limit, content.section.str("noItemsText")))
    }

    /** The page that starts at offset (load more). */
    fun page(out: JsonArray, sectionId: String, user: UserRecord, sessionEnded: Boolean, offset: Int, limit: Int) {
        val content = content(sectionId, user, sessionEnded, emptyList())
        if (content == null || content.action != null) {
            out.add(end(sectionId, 0, 0, "This section is not available"))
            return
        }
        val page = content.items.drop(offset).take(limit)
        val next = offset + limit
        page.forEachIndexed { i, item ->
            val entry = serve(item, sectionId)
            if (i == page.size - 1 && next < content.items.size) entry.addProperty("nextPageKey", pageKey(next))
            out.add(entry)
        }
        out.add(end(sectionId, content.items.size, next, null))
    }

    /** The item as sent: a copy with the section's id and its creation time. */
    private fun serve(item: JsonObject, sectionId: String): JsonObject {
        val copy = item.deepCopy()
        copy.addProperty("sectionID", sectionId)
        datesOf(copy)
        copy.str("link")?.let { linkTo(copy, it) }
        return copy
    }

    /** "ageMinutes" (how long before the server started the item was made) becomes dateCreated (seconds). */
    private fun datesOf(item: JsonObject) {
        item.get("ageMinutes")?.asLong?.let {
            item.remove("ageMinutes")
            item.addProperty("dateCreated", loadedAt - it * 60)
        }
        item.getAsJsonArray("items")?.forEach { if (it.isJsonObject) datesOf(it.asJsonObject) }
        item.getAsJsonArray("referredByItems")?.forEach { if (it.isJsonObject) datesOf(it.asJsonObject) }
    }

    /** A "section" item naming another section ("link"): filled with that section's data. */
    private fun linkTo(item: JsonObject, remoteId: String) {
        item.remove("link")
        val target = store.section(remoteId) ?: return
        val title = target.str("title")
        if (!item.has("title")) item.addProperty("title", title)
        if (!item.has("sourceURL")) item.addProperty("sourceURL", Pages.PLACEHOLDER + remoteId)
        item.add("section", JsonObject().apply {
            addProperty("remoteid", remoteId)
            addProperty("feedType", target.str("feedType"))
            addProperty("title", title)
            addProperty("description", target.str("description"))
            addProperty("service", target.str("service") ?: "flipboard")
            target.str("image")?.let { addProperty("tileImage", it) }
        })
        val links = item.getAsJsonArray("sectionLinks") ?: JsonArray().also { item.add("sectionLinks", it) }
        links.add(JsonObject().apply {
            addProperty("type", "link")
            addProperty("remoteid", remoteId)
            addProperty("feedType", target.str("feedType"))
            addProperty("title", title)
            addProperty("service", target.str("service") ?: "flipboard")
            target.str("image")?.let { addProperty("imageURL", it) }
        })
    }

    /** A "meta" item with the user's pending invitation to contribute to the magazine, if there is one. */
    private fun invite(sectionId: String, user: UserRecord): JsonObject? {
        val magazine = store.section(resolve(sectionId) ?: sectionId) ?: return null
        val token = magazine.getAsJsonObject("invites")?.str(user.userid.toString())?.takeIf { user.isAccount } ?: return null
        val owner = magazine.get("owner")?.asInt?.let { store.userById(it) }
        return JsonObject().apply {
            addProperty("type", "meta")
            addProperty("sectionID", sectionId)
            add("invite", JsonObject().apply {
                addProperty("inviteToken", token)
                addProperty("magazineTarget", magazine.str("magazineTarget"))
                addProperty("title", magazine.str("title"))
                addProperty("authorDisplayName", owner?.name)
                addProperty("authorUsername", owner?.username)
                owner?.image?.let { addProperty("authorImage", it) }
            })
        }
    }

    /** The eOS item; with every item sent the feed says it has no more to load. */
    private fun end(sectionId: String, total: Int, sent: Int, noItemsText: String?): JsonObject = JsonObject().apply {
        addProperty("type", "meta")
        addProperty("sectionID", sectionId)
        addProperty("eOS", true)
        if (total == 0) {
            addProperty("noItemStatus", 0)
            addProperty("noItemsText", noItemsText ?: "Nothing here yet")
            addProperty("neverLoadMore", true)
        } else {
            addProperty("noItemStatus", -1)
            addProperty("neverLoadMore", sent >= total)
        }
    }

    /** The feed of a section id, or null when the server has no such section. */
    fun content(sectionId: String, user: UserRecord, sessionEnded: Boolean, extra: List<String>): Content? {
        return when {
            sectionId == COVER_STORIES -> coverStories(user, extra)
            sectionId.startsWith(NOTIFICATIONS_PREFIX) -> notifications(sectionId, user, sessionEnded)
            sectionId.startsWith(RESOLVE_PREFIX) -> resolve(sectionId)?.let { content(it, user, sessionEnded, extra) }
            sectionId == USER_SECTION -> if (user.isAccount) profile(user, sectionId) else null
            sectionId == LIKES_SECTION -> if (user.isAccount) likes(user, sectionId) else null
            sectionId.startsWith(LIKES_PREFIX) -> sectionId.removePrefix(LIKES_PREFIX).toIntOrNull()?.let { store.userById(it) }?.let { likes(it, sectionId) }
            sectionId.startsWith(PROFILE_PREFIX) -> sectionId.removePrefix(PROFILE_PREFIX).toIntOrNull()?.let { store.userById(it) }?.let { profile(it, sectionId) }
            else -> store.section(sectionId)?.let { section ->
                val items = when (section.str("feedType")) {
                    "board" -> interleave(section.getAsJsonArray("subsections").mapNotNull { it.asJsonObject.str("remoteid") })
                    else -> ownItems(section)
                }
                Content(sectionData(section, user), items)
            }
        }
    }

    private fun ownItems(section: JsonObject): List<JsonObject> =
        section.getAsJsonArray("items")?.map { it.asJsonObject } ?: emptyList()

    /** The items of the sections, taken in turn (first of each, then second of each...), each once. */
    private fun interleave(sectionIds: List<String>): List<JsonObject> {
        val lists = sectionIds.distinct().mapNotNull { id -> store.section(id)?.let { s -> if (s.str("feedType") == "board") null else ownItems(s) } }
        val seen = HashSet<String>()
        val result = ArrayList<JsonObject>()
        val longest = lists.maxOfOrNull { it.size } ?: 0
        for (i in 0 until longest) {
            for (list in lists) {
                val item = list.getOrNull(i) ?: continue
                if (item.str("id")?.let { seen.add(it) } != false) result.add(item)
            }
        }
        return result
    }

    /** The section's data as a FeedSection. */
    private fun sectionData(section: JsonObject, user: UserRecord): JsonObject = JsonObject().apply {
        for (key in listOf("remoteid", "feedType", "title", "description", "magazineTarget", "magazineVisibility", "joinTarget",
            "noItemsText", "noContentDisplayStyle")) {
            section.get(key)?.let { add(key, it) }
        }
        addProperty("service", section.str("service") ?: "flipboard")
        section.str("image")?.let { addProperty("imageURL", it) }
        section.get("owner")?.asInt?.let { store.userById(it) }?.let { owner ->
            addProperty("userid", owner.userid.toString())
            addProperty("authorDisplayName", owner.name)
            addProperty("authorUsername", owner.username)
            addProperty("authorDescription", owner.description)
        }
        addProperty("canAddToFlipboard", section.str("feedType") != "board")
        if (section.has("joinTarget")) addProperty("isMember", section.str("remoteid") in user.communities)
        addProperty("_private", section.str("magazineVisibility") == "private")
    }

    /** The home's first section: what the user follows (and has just followed), else the editors' picks. */
    private fun coverStories(user: UserRecord, extra: List<String>): Content {
        val cover = store.section(COVER_STORIES) ?: JsonObject().apply {
            addProperty("remoteid", COVER_STORIES)
            addProperty("title", "Cover stories")
        }
        val followed = (user.following + extra).filter { store.section(it) != null }
        val sources = followed.ifEmpty { cover.getAsJsonArray("sources")?.map { it.asString } ?: emptyList() }
        return Content(sectionData(cover, user), ownItems(cover) + interleave(sources))
    }

    /** The user's notifications; an account whose session ended is asked to sign in again. */
    private fun notifications(sectionId: String, user: UserRecord, sessionEnded: Boolean): Content? {
        val owner = sectionId.removePrefix(NOTIFICATIONS_PREFIX).toIntOrNull()?.let { store.userById(it) } ?: return null
        if (owner !== user) {
            return if (sessionEnded) Content(JsonObject(), emptyList(), "relogin") else null
        }
        val section = JsonObject().apply {
            addProperty("remoteid", sectionId)
            addProperty("feedType", "notifications")
            addProperty("title", "Notifications")
            addProperty("service", "flipboard")
        }
        return Content(section, user.notifications)
    }

    /** A profile: the user's magazines' items, newest first. */
    private fun profile(owner: UserRecord, sectionId: String): Content {
        val section = JsonObject().apply {
            addProperty("remoteid", "$PROFILE_PREFIX${owner.userid}")
            addProperty("feedType", "profile")
            addProperty("title", owner.name)
            addProperty("description", owner.description)
            addProperty("service", "flipboard")
            addProperty("userid", owner.userid.toString())
            addProperty("authorDisplayName", owner.name)
            addProperty("authorUsername", owner.username)
            addProperty("authorDescription", owner.description)
            owner.image?.let { addProperty("imageURL", it) }
        }
        if (sectionId == USER_SECTION) section.addProperty("remoteid", USER_SECTION)
        return Content(section, interleave(owner.magazines))
    }

    /** A user's likes: one activity item for each liked item, referring to it. */
    private fun likes(owner: UserRecord, sectionId: String): Content {
        val section = JsonObject().apply {
            addProperty("remoteid", sectionId)
            addProperty("feedType", "likes")
            addProperty("title", "Likes")
            addProperty("service", "flipboard")
            addProperty("userid", owner.userid.toString())
        }
        return Content(section, owner.likes.mapNotNull { store.item(it) }.map { item ->
            JsonObject().apply {
                addProperty("type", "activity")
                addProperty("id", "like-${owner.userid}-${item.str("id")}")
                addProperty("service", "flipboard")
                addProperty("userid", owner.userid.toString())
                item.get("ageMinutes")?.let { add("ageMinutes", it) }
                add("refersTo", item.deepCopy().apply { addProperty("sectionID", sectionId) })
            }
        })
    }

    /**
     * The section a "resolve/flipboard/..." id stands for: "url/<encoded URL>", once or twice
     * encoded; a short link (links.json) is lengthened first. A URL is matched by its path against
     * the sections' webPath, a plain id against the section ids.
     */
    fun resolve(sectionId: String): String? {
        var rest = sectionId.removePrefix(RESOLVE_PREFIX)
        if (!rest.startsWith("url/")) rest = ContentApi.decode(rest)
        if (!rest.startsWith("url/")) return null
        var target = ContentApi.decode(rest.removePrefix("url/"))
        if (store.section(target) != null) return target
        store.links.str(target)?.let { target = it }
        val path = ContentApi.pathOf(target)?.trimEnd('/') ?: return null
        // an in-app link (showsection) names the section in its path
        if (!target.startsWith("http")) store.section(path.removePrefix("/"))?.let { return path.removePrefix("/") }
        return store.sections.values.firstOrNull { it.str("webPath")?.trimEnd('/') == path }?.str("remoteid")
    }

    companion object {
        const val COVER_STORIES = "auth/flipboard/coverstories"
        const val NOTIFICATIONS_PREFIX = "auth/flipboard/notifications/"
        const val RESOLVE_PREFIX = "resolve/flipboard/"
        const val USER_SECTION = "auth/flipboard/user"
        const val LIKES_SECTION = "auth/flipboard/likes"
        const val LIKES_PREFIX = "flipboard/likes/"
        const val PROFILE_PREFIX = "flipboard/user/"

        fun pageKey(offset: Int): String = "page-$offset"

        fun offsetOf(pageKey: String): Int = pageKey.removePrefix("page-").toIntOrNull() ?: 0
    }
}
