// Stand-in for the app's servers: the data they hold (read from stubs/server/data) and what the app changed during the run.
package server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** A user: an account from users.json, or a device that has not signed in (keyed by its udid). */
class UserRecord(val userid: Int, var username: String?, var email: String?, var password: String?, var name: String?) {
    var description: String? = null
    var image: String? = null
    var disabled = false
    /** Ids of the items the user has liked, newest first. */
    val likes = ArrayList<String>()
    /** The home carousel, in order (TocSection objects), and its revision. */
    val favorites = ArrayList<JsonObject>()
    var favoritesRevision = 1
    /** Remote ids of the sections the user follows. */
    val following = LinkedHashSet<String>()
    /** The user's boards and magazines (remote ids), in the user's order. */
    val boards = ArrayList<String>()
    val magazines = ArrayList<String>()
    /** Remote ids of the community groups the user joined. */
    val communities = LinkedHashSet<String>()
    /** Carousel keys the user opted out of. */
    val optedOut = LinkedHashSet<String>()
    /** The synced user state ("data" of UserState) and its revision. */
    var state: JsonObject = JsonObject()
    var stateRevision = 1
    val notifications = ArrayList<JsonObject>()
    /** Tokens of other services (google, facebook...) linked to the account, for sign-in with them. */
    val serviceTokens = HashMap<String, String>()

    val isAccount: Boolean
        get() = userid > 0
}

class Store(val dataDir: File) {
    @Volatile var users: MutableList<UserRecord> = CopyOnWriteArrayList()
        private set
    /** Every section the server can serve a feed for, by remote id (topics, magazines, boards...). */
    val sections = LinkedHashMap<String, JsonObject>()
    /** Devices that have not signed in, by udid. */
    private val devices = HashMap<String, UserRecord>()
    /** Signed-in sessions: user id -> the udids of the devices signed in. */
    private val sessions = HashMap<Int, MutableSet<String>>()
    var topics = JsonObject()
        private set
    var links = JsonObject()
        private set
    var adsData = JsonObject()
        private set
    var experiments = JsonObject()
        private set
    private var nextBoard = 1
    private var nextMagazine = 1
    private var nextUser = 5000
    private var nextPost = 1
    private var staticDir = File(dataDir, "static")
    /** Remote files replaced for this run (by name), until [reset]. */
    private val staticOverrides = ConcurrentHashMap<String, Pair<String, Long>>()

    /** Usage events received (the decoded JSON objects), in order, and the same by upload. */
    val usageEvents: MutableList<JsonObject> = CopyOnWriteArrayList()
    val usageBatches: MutableList<List<JsonObject>> = CopyOnWriteArrayList()
    /** While set, the usage endpoint is down: it answers 503 and keeps nothing. */
    @Volatile var usageDown = false
    /** Every request received, as "METHOD path?query". */
    val requests: MutableList<String> = CopyOnWriteArrayList()
    /** Ad impressions, clicks and metrics received (their query parameters). */
    val adEvents: MutableList<Map<String, String>> = CopyOnWriteArrayList()
    /** The push token registered for each user id. */
    val pushTokens = ConcurrentHashMap<String, String>()

    init {
        reset()
    }

    /** Reads the data files again and forgets what the app changed. */
    @Synchronized
    fun reset() {
        sections.clear()
        devices.clear()
        sessions.clear()
        usageEvents.clear()
        usageBatches.clear()
        usageDown = false
        requests.clear()
        adEvents.clear()
        pushTokens.clear()
        staticOverrides.clear()
        nextBoard = 1
        nextMagazine = 1
        nextUser = 5000
        nextPost = 1
        for (element in readArray("sections.json")) {
            val section = element.asJsonObject
            section.getAsJsonArray("items")?.forEach { if (it.isJsonObject) postDefaults(it.asJsonObject) }
            sections[section.get("remoteid").asString] = section
        }
        val loaded = CopyOnWriteArrayList<UserRecord>()
        for (element in readArray("users.json")) {
            loaded.add(readUser(element.asJsonObject))
        }
        users = loaded
        topics = readObject("topics.json")
        links = readObject("links.json")
        adsData = readObject("ads.json")
        experiments = readObject("experiments.json")
        staticDir = File(dataDir, "static")
    }

    private fun readUser(o: JsonObject): UserRecord {
        val user = UserRecord(o.get("userid").asInt, o.str("username"), o.str("email"), o.str("password"), o.str("name"))
        user.description = o.str("description")
        user.image = o.str("image")
        user.disabled = o.get("disabled")?.asBoolean ?: false
        o.getAsJsonArray("likes")?.forEach { user.likes.add(it.asString) }
        o.getAsJsonArray("favorites")?.forEach { id -> sections[id.asString]?.let { user.favorites.add(tocSection(it)) } }
        o.getAsJsonArray("following")?.forEach { user.following.add(it.asString) }
        o.getAsJsonArray("communities")?.forEach { user.communities.add(it.asString) }
        o.getAsJsonArray("notifications")?.forEach { user.notifications.add(it.asJsonObject) }
        o.getAsJsonObject("services")?.entrySet()?.forEach { (service, token) -> user.serviceTokens[service] = token.asString }
        // the user's magazines are the magazine sections the user owns
        sections.values.filter { it.str("feedType") == "magazine" && it.get("owner")?.asInt == user.userid }
            .forEach { user.magazines.add(it.str("remoteid")!!) }
        o.getAsJsonArray("boards")?.forEach { b ->
            val board = b.asJsonObject
            val created = newBoard(user, board.str("title"), board.str("rootTopic"), board.getAsJsonArray("sections").map { it.asString })
            if (board.get("favorite")?.asBoolean == true) user.favorites.add(tocSection(created))
        }
        // what the user follows is the state's table of contents
        val toc = JsonArray()
        user.following.forEach { id -> sections[id]?.let { toc.add(tocSection(it)) } }
        user.state = JsonObject().apply { add("tocSections", toc); add("mutedAuthors", JsonArray()) }
        return user
    }

    /**
     * What every post of sections.json has unless it says otherwise, so the file holds only what
     * differs: the app's service, sharing, liking and replying allowed, an article page and an
     * image named by its id, and a text that starts with its excerpt.
     */
    private fun postDefaults(item: JsonObject) {
        if (item.str("type") != "post") return
        val id = item.str("id") ?: return
        if (!item.has("service")) item.addProperty("service", "flipboard")
        for (flag in listOf("canShare", "canShareLink", "canLike", "canReply")) if (!item.has(flag)) item.addProperty(flag, true)
        if (!item.has("sourceURL")) item.addProperty("sourceURL", Pages.PLACEHOLDER + id)
        if (!item.has("image")) item.addProperty("image", id)
        if (!item.has("inlineImage")) item.addProperty("inlineImage", id)
        val excerpt = item.str("excerptText")
        if (!item.has("text") && excerpt != null) item.addProperty("text", excerpt + "\n\n" + MORE_TEXT)
    }

    private fun readText(name: String): String? = File(dataDir, name).takeIf { it.isFile }?.readText()

    private fun readArray(name: String): JsonArray = readText(name)?.let { JsonParser.parseString(it).asJsonArray } ?: JsonArray()

    private fun readObject(name: String): JsonObject = readText(name)?.let { JsonParser.parseString(it).asJsonObject } ?: JsonObject()

    // ---- users and sessions ----

    fun userById(id: Int): UserRecord? = users.firstOrNull { it.userid == id }

    /** The account with the email or user name (either is accepted at sign-in). */
    fun userByLogin(login: String): UserRecord? =
        users.firstOrNull { it.email.equals(login, ignoreCase = true) || it.username.equals(login, ignoreCase = true) }

    fun serviceToken(user: UserRecord, service: String): String? = user.serviceTokens[service]

    @Synchronized
    fun startSession(user: UserRecord, udid: String?) {
        sessions.getOrPut(user.userid) { HashSet() }.add(udid ?: "")
    }

    @Synchronized
    fun endSession(user: UserRecord, udid: String?) {
        sessions[user.userid]?.remove(udid ?: "")
    }

    @Synchronized
    fun hasSession(user: UserRecord, udid: String?): Boolean = sessions[user.userid]?.contains(udid ?: "") == true

    /** Whether the account is signed in on any device. */
    @Synchronized
    fun isSignedIn(userid: Int): Boolean = sessions[userid]?.isNotEmpty() == true

    /** The record of a device that has not signed in, made on its first request. */
    @Synchronized
    fun device(udid: String?): UserRecord = devices.getOrPut(udid ?: "") { UserRecord(0, null, null, null, null) }

    @Synchronized
    fun createUser(email: String, password: String, name: String?): UserRecord {
        // the user name starts as the email's first part, made unique; the user may change it later
        val base = email.substringBefore('@').replace(Regex("[^A-Za-z0-9_]"), "").take(24).ifEmpty { "reader" }
        var username = base
        var n = 1
        while (users.any { it.username.equals(username, ignoreCase = true) }) username = base + n++
        val user = UserRecord(nextUser++, username, email, password, name)
        user.state = JsonObject().apply { add("tocSections", JsonArray()); add("mutedAuthors", JsonArray()) }
        users.add(user)
        return user
    }

    // ---- sections ----

    fun section(remoteId: String): JsonObject? = sections[remoteId]

    /** The feed item of that id, in whichever section holds it (also inside a group or an album). */
    fun item(id: String): JsonObject? = sections.values.asSequence().flatMap { itemsIn(it) }.firstOrNull { it.str("id") == id }

    /** The items of a section or an item, each followed by the items inside it. */
    private fun itemsIn(holder: JsonObject): Sequence<JsonObject> = (holder.getAsJsonArray("items") ?: JsonArray()).asSequence()
        .filter { it.isJsonObject }.map { it.asJsonObject }.flatMap { sequenceOf(it) + itemsIn(it) }

    /** The section as a TocSection (what the favorites and the user state hold). */
    fun tocSection(section: JsonObject): JsonObject {
        val toc = JsonObject()
        for (key in listOf("remoteid", "title", "feedType", "service", "description", "boardId", "version")) {
            section.get(key)?.let { toc.add(key, it) }
        }
        if (!toc.has("service")) toc.addProperty("service", "flipboard")
        section.str("image")?.let { toc.addProperty("imageUrl", Images.PLACEHOLDER + it) }
        section.get("rootTopic")?.let { toc.add("rootTopic", it.deepCopy()) }
        section.get("subsections")?.let { toc.add("subsections", it.deepCopy()) }
        return toc
    }

    /** A topic as a TopicInfo. */
    fun topicInfo(remoteId: String): JsonObject {
        val section = sections[remoteId]
        return JsonObject().apply {
            addProperty("remoteid", remoteId)
            addProperty("title", section?.str("title") ?: remoteId.substringAfterLast('/'))
            addProperty("feedType", section?.str("feedType") ?: "topic")
            addProperty("service", "flipboard")
            section?.str("customizationType")?.let { addProperty("customizationType", it) }
        }
    }

    /** A board of the user made from a topic and its sections; its feed joins theirs. */
    @Synchronized
    fun newBoard(user: UserRecord, title: String?, rootTopic: String?, sectionIds: List<String>): JsonObject {
        var id = "b" + user.userid + "-" + nextBoard++
        while (sections.containsKey("flipboard/board/$id")) id = "b" + user.userid + "-" + nextBoard++
        val board = JsonObject()
        board.addProperty("remoteid", "flipboard/board/$id")
        board.addProperty("boardId", id)
        board.addProperty("feedType", "board")
        board.addProperty("service", "flipboard")
        board.addProperty("title", title ?: rootTopic?.let { sections[it]?.str("title") } ?: "Board")
        board.addProperty("owner", user.userid)
        board.addProperty("version", 1)
        rootTopic?.let { board.add("rootTopic", topicInfo(it)) }
        board.add("subsections", JsonArray().apply { sectionIds.distinct().forEach { add(topicInfo(it)) } })
        (rootTopic ?: sectionIds.firstOrNull())?.let { sections[it]?.str("image") }?.let { board.addProperty("image", it) }
        sections[board.str("remoteid")!!] = board
        user.boards.add(board.str("remoteid")!!)
        return board
    }

    /** A magazine of the user; [group] makes it a community group. */
    @Synchronized
    fun newMagazine(user: UserRecord, title: String, description: String?, visibility: String?, group: Boolean, rootTopic: String?): JsonObject {
        // the next number that no magazine of the data files has taken
        var target = "m" + user.userid + "-" + nextMagazine++
        while (sections.containsKey("flipboard/magazine/$target")) target = "m" + user.userid + "-" + nextMagazine++
        val magazine = JsonObject()
        magazine.addProperty("remoteid", "flipboard/magazine/$target")
        magazine.addProperty("magazineTarget", target)
        magazine.addProperty("feedType", if (group) "community" else "magazine")
        magazine.addProperty("service", "flipboard")
        magazine.addProperty("title", title)
        description?.let { magazine.addProperty("description", it) }
        magazine.addProperty("magazineVisibility", visibility ?: "public")
        magazine.addProperty("owner", user.userid)
        rootTopic?.let { magazine.addProperty("rootTopic", it) }
        if (group) magazine.addProperty("joinTarget", target)
        magazine.add("items", JsonArray())
        sections[magazine.str("remoteid")!!] = magazine
        user.magazines.add(magazine.str("remoteid")!!)
        if (group) user.communities.add(magazine.str("remoteid")!!)
        return magazine
    }

    /** A text post of the user at the top of the section's items; the link in it is its source. */
    @Synchronized
    fun addPost(section: JsonObject, user: UserRecord, text: String, url: String?) {
        val post = JsonObject()
        post.addProperty("type", "status")
        post.addProperty("id", "post-" + nextPost++)
        post.addProperty("text", text)
        post.addProperty("service", "flipboard")
        post.addProperty("userid", user.userid.toString())
        post.addProperty("authorDisplayName", user.name)
        post.addProperty("authorUsername", user.username)
        post.addProperty("dateCreated", System.currentTimeMillis() / 1000)
        url?.let { post.addProperty("sourceURL", it) }
        section.add("items", JsonArray().apply { add(post); section.getAsJsonArray("items")?.forEach { add(it) } })
    }

    fun magazineByTarget(target: String?): JsonObject? =
        sections.values.firstOrNull { target != null && (it.str("magazineTarget") == target || it.str("joinTarget") == target || it.str("remoteid") == target) }

    // ---- remote files ----

    fun staticFileNames(): List<String> = (staticDir.list()?.filter { it.endsWith(".json") } ?: emptyList()) + staticOverrides.keys

    /** Replaces a remote file's content (a new version, with a new ETag and time) until [reset]. */
    fun putStaticFile(name: String, json: String) {
        JsonParser.parseString(json)
        staticOverrides[name] = Pair(json, System.currentTimeMillis() / 1000 * 1000 + 1000)
    }

    /**
     * A remote JSON file with its validators (an ETag of its content and its Last-Modified
     * time); 304 when the app's copy is current. A file for the asked language
     * (name.lang.json) is preferred.
     */
    fun staticFile(name: String, call: Call, baseUrl: String): Reply {
        val lang = call.query["lang"]?.firstOrNull()
        val file = lang?.let { File(staticDir, name.removeSuffix(".json") + "." + it + ".json") }?.takeIf { it.isFile }
            ?: File(staticDir, name)
        val override = staticOverrides[name]
        val text = override?.first ?: file.readText()
        // image names and page links in the file become URLs of this server
        val bytes = gson.toJson(Images.expand(baseUrl, JsonParser.parseString(text))).toByteArray(Charsets.UTF_8)
        val etag = "\"" + sha1(bytes).take(16) + "\""
        val modified = override?.second ?: (file.lastModified() / 1000 * 1000)
        val lastModified = httpDate().format(Date(modified))
        val headers = mapOf("Etag" to etag, "Last-Modified" to lastModified, "Cache-Control" to "no-cache")
        val ifNoneMatch = call.header("If-None-Match")
        val ifModifiedSince = call.header("If-Modified-Since")?.let { runCatching { httpDate().parse(it).time }.getOrNull() }
        val notModified = if (ifNoneMatch != null) ifNoneMatch == etag else ifModifiedSince != null && modified <= ifModifiedSince
        return if (notModified) Reply(304, ByteArray(0), "application/json", headers)
        else Reply(200, bytes, "application/json; charset=utf-8", headers)
    }

    // ---- what the server received ----

    fun log(call: Call) {
        val query = call.query.entries.joinToString("&") { (k, v) -> v.joinToString("&") { "$k=$it" } }
        requests.add(call.method + " " + call.path + if (query.isEmpty()) "" else "?$query")
    }

    /** The usage upload: "data=" and a URL-encoded JSON array of events (deflated on the wire). */
    fun receiveUsage(call: Call): Reply {
        if (call.method != "POST") return Reply.error(405, "POST only")
        if (usageDown) return Reply.error(503, "usage service unavailable")
        val data = call.form["data"]?.firstOrNull()
            ?: String(call.body, Charsets.UTF_8).takeIf { it.startsWith("data=") }?.let { URLDecoder.decode(it.removePrefix("data="), "UTF-8") }
            ?: return Reply.error(400, "no data")
        val parsed = runCatching { JsonParser.parseString(data) }.getOrNull() ?: return Reply.error(400, "data is not JSON")
        val batch = when {
            parsed.isJsonArray -> parsed.asJsonArray.filter { it.isJsonObject }.map { it.asJsonObject }
            parsed.isJsonObject -> listOf(parsed.asJsonObject)
            else -> emptyList()
        }
        usageBatches.add(batch)
        usageEvents.addAll(batch)
        return Reply.json(mapOf("success" to true))
    }

    companion object {
        /** The second paragraph of a post's text, where the data gives none. */
        const val MORE_TEXT = "The full story goes on with more detail, quotes and background for readers who want it."

        @JvmField
        val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

        fun sha1(bytes: ByteArray): String = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }

        fun httpDate() = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }
    }
}

fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

fun JsonElement.deepCopyObject(): JsonObject = deepCopy().asJsonObject
