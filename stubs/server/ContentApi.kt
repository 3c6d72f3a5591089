// Stand-in for the app's servers: the content API (paths under v1/), answered from the Store.
package server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URI
import java.net.URLDecoder

/**
 * The content API. Who asks is told by the "userid" and "udid" query parameters the app adds to
 * every request: an account counts as signed in on a device from its sign-in there until its
 * logout; any other request acts for the device.
 */
class ContentApi(private val server: Server) {
    private val store = server.store
    private val feeds = Feeds(store)

    /** The requester: the account signed in on the device, else the device. */
    private class Who(val user: UserRecord, val signedIn: Boolean, val sessionEnded: Boolean)

    private fun who(call: Call): Who {
        val udid = call.query["udid"]?.firstOrNull()
        val account = call.query["userid"]?.firstOrNull()?.toIntOrNull()?.takeIf { it > 0 }?.let { store.userById(it) }
        return when {
            account != null && store.hasSession(account, udid) -> Who(account, true, false)
            else -> Who(store.device(udid), false, account != null)
        }
    }

    fun handle(call: Call, path: String): Reply {
        val who = who(call)
        val post = call.method == "POST"
        val answer: Any = synchronized(store) {
            when (path) {
                "users/updateFeed" -> return updateFeed(call, who, post)
                "flipboard/login" -> login(call)
                "flipboard/createAccount" -> createAccount(call)
                "flipboard/loginWithService" -> loginWithService(call)
                "flipboard/logout" -> logout(call, who)
                "flipboard/changePassword" -> changePassword(call, who)
                "flipboard/checkUsername" -> checkUsername(call)
                "flipboard/lengthenURL" -> lengthenUrl(call)
                "userInfo/updateEmail" -> updateEmail(call, who)
                "userInfo/updateProfile" -> updateProfile(call, who)
                "users/experiments" -> ok().apply { add("experiments", store.experiments.deepCopy()) }
                "users/userState" -> if (post) putUserState(call, who) else userState(who.user)
                "users/registerPushToken" -> registerPushToken(call)
                "users/recommendedBoards" -> recommendedBoards(who.user)
                "users/favorites" -> favorites(who.user)
                "users/addFavorite" -> addFavorite(call, who.user)
                "users/removeFavorite" -> removeFavorite(call, who.user)
                "users/saveFavorites" -> saveFavorites(call, who.user)
                "users/optOutFavorite" -> optOutFavorite(call, who.user)
                "users/magazines" -> magazineList(who.user.magazines.filter { store.section(it)?.str("feedType") == "magazine" })
                "social/follow" -> follow(call, who.user, true)
                "social/unfollow" -> follow(call, who.user, false)
                "social/sectionSearch" -> search(call)
                "social/followers" -> followers(call)
                "social/communities" -> magazineList(who.user.communities.toList())
                "social/joinGroup" -> joinGroup(call, who.user)
                "social/commentary" -> commentary(call)
                "static/contentGuide" -> contentGuide(call)
                "curator/boards" -> boards(who.user.boards)
                "curator/boardInfo" -> boardInfo(call, who.user)
                "curator/createBoard" -> createBoard(call, who.user)
                "curator/customizeBoard" -> customizeBoard(call)
                "curator/updateBoard" -> updateBoard(call, who.user)
                "curator/deleteBoard" -> deleteBoard(call, who.user)
                "curator/createMagazine" -> createMagazine(call, who)
                "curator/updateMagazine" -> updateMagazine(call, who)
                "curator/destroyMagazine" -> destroyMagazine(call, who)
                "curator/moveMagazine" -> moveMagazine(call, who)
                "curator/post" -> post(call, who)
                "curator/acceptContributorInvite" -> acceptInvite(call, who)
                "curator/removeContributor" -> removeContributor(call, who)
                else -> return Reply.error(404, "no such endpoint: v1/$path")
            }
        }
        return synchronized(store) { reply(answer) }
    }

    private fun reply(answer: Any): Reply {
        val tree: JsonElement = if (answer is JsonElement) answer else Store.gson.toJsonTree(answer)
        return Reply.json(Images.expand(server.baseUrl, tree))
    }

    // ---- answers ----

    private fun ok(): JsonObject = JsonObject().apply { addProperty("success", true) }

    private fun fail(code: Int, message: String): JsonObject = JsonObject().apply {
        addProperty("success", false)
        addProperty("errorcode", code)
        addProperty("errormessage", message)
    }

    private fun needsAccount(who: Who): JsonObject? =
        if (who.signedIn) null else fail(ERROR_NOT_SIGNED_IN, if (who.sessionEnded) "The session has ended; sign in again" else "Sign in first")

    // ---- feeds ----

    /** POST: a refresh of the sections (the items the app holds come in the form); GET: the page after pageKey. */
    private fun updateFeed(call: Call, who: Who, refresh: Boolean): Reply {
        val sectionIds = call.query["sections"]?.firstOrNull()?.split(',')?.filter { it.isNotBlank() } ?: emptyList()
        val limit = call.query["limit"]?.firstOrNull()?.toIntOrNull()?.takeIf { it >= 0 } ?: DEFAULT_LIMIT
        val known = call.params("item").toSet()
        val extra = call.query["fields"]?.firstOrNull()?.split(',')?.filter { it.isNotBlank() } ?: emptyList()
        val out = JsonArray()
        synchronized(store) {
            if (refresh && who.signedIn) {
                out.add(userMetadata(who.user))
            }
            for (sectionId in sectionIds) {
                if (refresh) {
                    feeds.refresh(out, sectionId, who.user, who.sessionEnded, limit, known, extra)
                } else {
                    val offset = call.query["pageKey"]?.firstOrNull()?.let { Feeds.offsetOf(it) } ?: 0
                    feeds.page(out, sectionId, who.user, who.sessionEnded, offset, limit)
                }
            }
            return reply(out)
        }
    }

    private fun userMetadata(user: UserRecord): JsonObject = JsonObject().apply {
        addProperty("type", "userMetadata")
        add("user", JsonObject().apply {
            addProperty("success", true)
            addProperty("userid", user.userid)
            add("stateRevisions", JsonObject().apply { addProperty("user", user.stateRevision.toString()) })
            add("myServices", services(user))
            add("experiments", store.experiments.deepCopy())
        })
    }

    // ---- account ----

    private fun services(user: UserRecord): JsonArray = JsonArray().apply {
        add(JsonObject().apply {
            addProperty("service", "flipboard")
            addProperty("userid", user.userid.toString())
            addProperty("screenname", user.username)
            addProperty("name", user.name)
            addProperty("email", user.email)
            addProperty("description", user.description)
            addProperty("confirmedEmail", true)
            user.image?.let { addProperty("profileImage", it) }
        })
    }

    /** The UserInfo of a signed-in account. */
    private fun userInfo(user: UserRecord): JsonObject = ok().apply {
        addProperty("userid", user.userid)
        addProperty("hasToc", user.following.isNotEmpty())
        add("myServices", services(user))
        add("magazines", magazines(user.magazines.filter { store.section(it)?.str("feedType") == "magazine" }))
        add("experiments", store.experiments.deepCopy())
        add("stateRevisions", JsonObject().apply { addProperty("user", user.stateRevision.toString()) })
    }

    private fun login(call: Call): JsonObject {
        val login = call.param("username")?.trim().orEmpty()
        val password = call.param("password").orEmpty()
        val user = store.userByLogin(login)
        return when {
            user == null || user.password != password -> fail(ERROR_WRONG_CREDENTIALS, "The email or password is not right")
            user.disabled -> fail(ERROR_ACCOUNT_DISABLED, "This account has been disabled")
            else -> {
                store.startSession(user, call.query["udid"]?.firstOrNull())
                userInfo(user)
            }
        }
    }

    private fun createAccount(call: Call): JsonObject {
        val email = call.param("email")?.trim().orEmpty()
        val password = call.param("password").orEmpty()
        return when {
            !EMAIL.matches(email) -> fail(ERROR_INVALID, "Enter a valid email address")
            password.length < MIN_PASSWORD -> fail(ERROR_INVALID, "The password must have at least $MIN_PASSWORD characters")
            store.userByLogin(email) != null -> fail(ERROR_TAKEN, "An account with this email exists already")
            else -> {
                val user = store.createUser(email, password, call.param("realName"))
                store.startSession(user, call.query["udid"]?.firstOrNull())
                userInfo(user)
            }
        }
    }

    /** Sign-in with another service's token: the account that has linked that token. */
    private fun loginWithService(call: Call): JsonObject {
        val service = call.param("service").orEmpty()
        val token = call.param("token").orEmpty()
        val user = store.users.firstOrNull { u -> store.serviceToken(u, service) == token && token.isNotEmpty() }
            ?: return fail(ERROR_WRONG_CREDENTIALS, "No account is linked to this $service sign-in")
        if (user.disabled) return fail(ERROR_ACCOUNT_DISABLED, "This account has been disabled")
        store.startSession(user, call.query["udid"]?.firstOrNull())
        return userInfo(user)
    }

    private fun logout(call: Call, who: Who): JsonObject {
        needsAccount(who)?.let { return it }
        store.endSession(who.user, call.query["udid"]?.firstOrNull())
        return ok()
    }

    private fun changePassword(call: Call, who: Who): JsonObject {
        needsAccount(who)?.let { return it }
        val old = call.param("oldPassword").orEmpty()
        val new = call.param("newPassword").orEmpty()
        return when {
            who.user.password != old -> fail(ERROR_WRONG_CREDENTIALS, "The current password is not right")
            new.length < MIN_PASSWORD -> fail(ERROR_INVALID, "The password must have at least $MIN_PASSWORD characters")
            else -> {
                who.user.password = new
                ok()
            }
        }
    }

    private fun updateEmail(call: Call, who: Who): JsonObject {
        needsAccount(who)?.let { return it }
        val email = call.param("email")?.trim().orEmpty()
        val owner = store.userByLogin(email)
        return when {
            !EMAIL.matches(email) -> fail(ERROR_INVALID, "Enter a valid email address")
            owner != null && owner !== who.user -> fail(ERROR_TAKEN, "An account with this email exists already")
            else -> {
                who.user.email = email
                ok()
            }
        }
    }

    private fun updateProfile(call: Call, who: Who): JsonObject {
        needsAccount(who)?.let { return it }
        val username = call.param("username")
        if (username != null && username != who.user.username) {
            if (!usernameFree(username)) return fail(ERROR_TAKEN, "This user name is taken")
            who.user.username = username
        }
        call.param("realName")?.let { who.user.name = it }
        call.param("description")?.let { who.user.description = it }
        call.param("image")?.let { who.user.image = it }
        return ok()
    }

    private fun usernameFree(name: String): Boolean = USERNAME.matches(name) && store.users.none { it.username.equals(name, ignoreCase = true) }

    private fun checkUsername(call: Call): JsonObject {
        val name = call.param("username").orEmpty()
        if (!USERNAME.matches(name)) {
            return fail(ERROR_INVALID, "A user name has 1 to 30 letters, digits or underscores").apply {
                addProperty("username", name)
                addProperty("available", false)
            }
        }
        return ok().apply {
            addProperty("username", name)
            addProperty("available", usernameFree(name))
        }
    }

    /** The long URL behind a short link (links.json). */
    private fun lengthenUrl(call: Call): JsonObject {
        val url = call.param("url").orEmpty()
        val long = store.links.str(url) ?: store.links.str(url.substringBefore('?').trimEnd('/'))
            ?: return JsonObject().apply {
                addProperty("success", false)
                addProperty("errormessage", "Unknown link")
            }
        return ok().apply { add("result", JsonObject().apply { addProperty("url", long) }) }
    }

    // ---- user state ----

    private fun userState(user: UserRecord): JsonObject = ok().apply {
        add("state", JsonObject().apply {
            addProperty("revision", user.stateRevision)
            add("data", user.state.deepCopy())
        })
    }

    /**
     * Stores the app's state when it was made from the current revision (or is the first state of
     * a user who has none); else fails, with the server's state in the answer.
     */
    private fun putUserState(call: Call, who: Who): JsonObject {
        val sent = runCatching { JsonParser.parseString(String(call.body, Charsets.UTF_8)).asJsonObject }.getOrNull()
            ?: return fail(ERROR_INVALID, "The state is not JSON")
        val state = sent.getAsJsonObject("state") ?: return fail(ERROR_INVALID, "No state")
        val user = who.user
        if (user.isAccount && !who.signedIn) return needsAccount(who)!!
        val revision = state.get("revision")?.asInt ?: 0
        val serverHasToc = user.state.getAsJsonArray("tocSections")?.size()?.let { it > 0 } ?: false
        // revision 0: the app knows no state yet; it may start one only where the server has none
        if (revision != user.stateRevision && !(revision == 0 && !serverHasToc)) {
            // made from an older state: the app gets the current one to start again from
            return fail(ERROR_CONFLICT, "The state has changed on the server").apply { add("state", userState(user).get("state")) }
        }
        state.getAsJsonObject("data")?.let { data ->
            user.state = data.deepCopy()
            user.following.clear()
            data.getAsJsonArray("tocSections")?.forEach { it.asJsonObject.str("remoteid")?.let { id -> user.following.add(id) } }
        }
        user.stateRevision++
        return userState(user)
    }

    // ---- favorites (home carousel) ----

    private fun favoritesAnswer(user: UserRecord): JsonObject = ok().apply {
        addProperty("revision", user.favoritesRevision)
        add("favorites", JsonArray().apply { user.favorites.forEach { add(it.deepCopy()) } })
    }

    private fun favorites(user: UserRecord): JsonObject = favoritesAnswer(user)

    private fun addFavorite(call: Call, user: UserRecord): JsonObject {
        val remoteId = call.param("remoteid") ?: return fail(ERROR_INVALID, "No section")
        if (user.favorites.any { it.str("remoteid") == remoteId }) return favoritesAnswer(user)
        if (user.favorites.size >= MAX_FAVORITES) return fail(ERROR_MAX_FAVORITES, "The home is full")
        val toc = store.section(remoteId)?.let { store.tocSection(it) } ?: JsonObject().apply {
            addProperty("remoteid", remoteId)
            addProperty("service", "flipboard")
        }
        call.param("title")?.takeIf { !toc.has("title") }?.let { toc.addProperty("title", it) }
        call.param("feedType")?.takeIf { !toc.has("feedType") }?.let { toc.addProperty("feedType", it) }
        val position = call.param("position")?.toIntOrNull() ?: -1
        if (position in 0..user.favorites.size) user.favorites.add(position, toc) else user.favorites.add(toc)
        user.optedOut.remove(remoteId)
        user.favoritesRevision++
        return favoritesAnswer(user)
    }

    private fun removeFavorite(call: Call, user: UserRecord): JsonObject {
        val remoteId = call.param("remoteid") ?: return fail(ERROR_INVALID, "No section")
        if (user.favorites.removeAll { it.str("remoteid") == remoteId }) user.favoritesRevision++
        return favoritesAnswer(user)
    }

    /** The new order (and selection) of the home: the listed sections, in the listed order. */
    private fun saveFavorites(call: Call, user: UserRecord): JsonObject {
        val ids = call.params("remoteid")
        val byId = user.favorites.associateBy { it.str("remoteid") }
        val reordered = ids.distinct().mapNotNull { id -> byId[id] ?: store.section(id)?.let { store.tocSection(it) } }
        user.favorites.clear()
        user.favorites.addAll(reordered.take(MAX_FAVORITES))
        user.favoritesRevision++
        return favoritesAnswer(user)
    }

    private fun optOutFavorite(call: Call, user: UserRecord): JsonObject {
        val keys = call.params("key")
        user.optedOut.addAll(keys)
        if (user.favorites.removeAll { it.str("remoteid") in keys }) user.favoritesRevision++
        return favoritesAnswer(user)
    }

    // ---- follow, search, social ----

    private fun follow(call: Call, user: UserRecord, follow: Boolean): JsonObject {
        val ids = call.params("sectionid")
        if (ids.isEmpty()) return fail(ERROR_INVALID, "No section")
        val toc = user.state.getAsJsonArray("tocSections") ?: JsonArray().also { user.state.add("tocSections", it) }
        for (id in ids) {
            if (follow && user.following.add(id)) {
                toc.add(store.section(id)?.let { store.tocSection(it) } ?: JsonObject().apply { addProperty("remoteid", id) })
            } else if (!follow && user.following.remove(id)) {
                toc.removeAll { it.asJsonObject.str("remoteid") == id }
            }
        }
        user.stateRevision++
        return ok()
    }

    /** Sections whose title, description or keywords, or one of whose items, hold every word of the query. */
    private fun search(call: Call): JsonObject {
        val words = call.param("q").orEmpty().lowercase().split(Regex("\\W+")).filter { it.isNotEmpty() }
        val categories = call.param("categories")?.split(',')?.filter { it.isNotBlank() }?.toSet()
        val results = JsonArray()
        if (words.isNotEmpty()) {
            val scored = store.sections.values
                .filter { it.get("searchable")?.asBoolean != false && it.str("feedType") != "board" }
                .filter { categories == null || it.str("feedType") in categories }
                .mapNotNull { section ->
                    val own = listOfNotNull(section.str("title"), section.str("description"), section.str("keywords")).joinToString(" ").lowercase()
                    val items = section.getAsJsonArray("items")?.joinToString(" ") { item ->
                        item.asJsonObject.let { listOfNotNull(it.str("title"), it.str("excerptText"), it.str("text")).joinToString(" ") }
                    }?.lowercase() ?: ""
                    when {
                        words.all { own.contains(it) } -> Pair(section, 2)
                        words.all { own.contains(it) || items.contains(it) } -> Pair(section, 1)
                        else -> null
                    }
                }
                .sortedByDescending { it.second }
            for ((section, _) in scored) {
                results.add(JsonObject().apply {
                    addProperty("remoteid", section.str("remoteid"))
                    addProperty("feedType", section.str("feedType"))
                    addProperty("service", section.str("service") ?: "flipboard")
                    addProperty("title", section.str("title"))
                    section.str("description")?.let { addProperty("description", it) }
                    section.str("image")?.let { addProperty("imageURL", it) }
                    section.get("owner")?.asInt?.let { store.userById(it) }?.let { addProperty("magazineAuthor", it.name) }
                })
            }
        }
        if (words.isNotEmpty() && (categories == null || "profile" in categories)) {
            store.users.filter { it.isAccount && !it.disabled }.filter { u ->
                val text = listOfNotNull(u.name, u.username, u.description).joinToString(" ").lowercase()
                words.all { text.contains(it) }
            }.forEach { u ->
                results.add(JsonObject().apply {
                    addProperty("remoteid", "flipboard/user/${u.userid}")
                    addProperty("feedType", "profile")
                    addProperty("service", "flipboard")
                    addProperty("title", u.name)
                    u.description?.let { addProperty("description", it) }
                    u.image?.let { addProperty("imageURL", it) }
                })
            }
        }
        return ok().apply { add("searchResultItems", results) }
    }

    /** The users who follow the user's profile (their links). */
    private fun followers(call: Call): JsonObject {
        val id = call.param("userid")?.toIntOrNull()
        val items = JsonArray()
        store.users.filter { u -> id != null && u.userid != id && u.following.contains("flipboard/user/$id") }.forEach { u ->
            items.add(JsonObject().apply {
                addProperty("type", "author")
                addProperty("feedType", "profile")
                addProperty("remoteid", "flipboard/user/${u.userid}")
                addProperty("title", u.name)
                addProperty("username", u.username)
                addProperty("userID", u.userid.toString())
                addProperty("service", "flipboard")
                u.image?.let { addProperty("imageURL", it) }
            })
        }
        return ok().apply { add("items", items) }
    }

    private fun joinGroup(call: Call, user: UserRecord): JsonObject {
        val group = store.magazineByTarget(call.param("target"))?.takeIf { it.str("feedType") == "community" }
            ?: return fail(ERROR_NOT_FOUND, "No such group")
        user.communities.add(group.str("remoteid")!!)
        return ok()
    }

    /** Counts and comments of items (by id), and for a profile its metrics. */
    private fun commentary(call: Call): JsonObject {
        val items = JsonArray()
        for (oid in call.params("oid")) {
            val item = store.item(oid)
            val entry = JsonObject().apply { addProperty("id", oid) }
            if (item != null) {
                val comments = item.getAsJsonArray("comments") ?: JsonArray()
                entry.addProperty("likeCount", item.get("likeCount")?.asInt ?: 0)
                entry.addProperty("shareCount", item.get("shareCount")?.asInt ?: 0)
                entry.addProperty("commentCount", comments.size())
                entry.add("commentary", JsonArray().apply { comments.forEach { add(it.deepCopy()) } })
            }
            // a profile: "<userid>", "flipboard/user/<userid>" or a social id "...:m:<userid>-0"
            val userid = oid.toIntOrNull() ?: oid.substringAfterLast('/').toIntOrNull() ?: Regex(":m:(\\d+)-").find(oid)?.groupValues?.get(1)?.toIntOrNull()
            val user = userid?.let { store.userById(it) }
            if (user != null) {
                val followerCount = store.users.count { it.following.contains("flipboard/user/${user.userid}") }
                entry.add("profileMetrics", JsonArray().apply {
                    add(metric("magazineCount", "Magazines", user.magazines.size))
                    add(metric("follower", "Followers", followerCount))
                    add(metric("follow", "Following", user.following.size))
                    add(metric("articles", "Stories", user.magazines.sumOf { store.section(it)?.getAsJsonArray("items")?.size() ?: 0 }))
                    add(metric("favorite", "Likes", user.likes.size))
                })
            }
            items.add(entry)
        }
        return ok().apply { add("items", items) }
    }

    private fun metric(type: String, name: String, value: Int) = JsonObject().apply {
        addProperty("type", type)
        addProperty("displayName", name)
        addProperty("value", value.toString())
        addProperty("raw", value)
    }

    /** The content guide groups that list the section (or the whole guide without one). */
    private fun contentGuide(call: Call): JsonObject {
        val sectionId = call.param("section")
        val guide = store.topics.getAsJsonArray("guide") ?: JsonArray()
        val groups = JsonArray()
        for (g in guide) {
            val group = g.asJsonObject
            val ids = group.getAsJsonArray("sections")?.map { it.asString } ?: emptyList()
            // a group for one section ("forSection") is in that section's guide alone
            val forSection = group.str("forSection")
            if (if (forSection != null) forSection != sectionId else sectionId != null && sectionId !in ids) continue
            groups.add(JsonObject().apply {
                addProperty("groupid", group.str("groupid"))
                addProperty("title", group.str("title"))
                add("sections", JsonArray().apply {
                    ids.mapNotNull { store.section(it) }.forEach { s ->
                        add(JsonObject().apply {
                            addProperty("remoteid", s.str("remoteid"))
                            addProperty("title", s.str("title"))
                            addProperty("description", s.str("description"))
                            addProperty("feedType", s.str("feedType"))
                            addProperty("service", s.str("service") ?: "flipboard")
                            s.str("image")?.let { addProperty("imageURL", it) }
                        })
                    }
                })
            })
        }
        return ok().apply { add("groups", groups) }
    }

    // ---- boards ----

    /** Keeps the install's push token for the user id it names. */
    private fun registerPushToken(call: Call): JsonObject {
        val token = call.param("token")?.takeIf { it.isNotBlank() } ?: return fail(ERROR_INVALID, "No token")
        store.pushTokens[call.param("userid") ?: "0"] = token
        return ok()
    }

    private fun recommendedBoards(user: UserRecord): JsonObject {
        val ids = store.topics.getAsJsonArray("recommended")?.map { it.asString } ?: emptyList()
        val boards = JsonArray()
        ids.filter { id -> user.boards.none { store.section(it)?.getAsJsonObject("rootTopic")?.str("remoteid") == id } }
            .forEach { boards.add(store.topicInfo(it)) }
        return JsonObject().apply { add("boards", boards) }
    }

    private fun boards(ids: List<String>): JsonObject =
        JsonObject().apply { add("results", JsonArray().apply { ids.mapNotNull { store.section(it) }.forEach { add(store.tocSection(it)) } }) }

    private fun boardInfo(call: Call, user: UserRecord): JsonObject {
        val ids = call.param("boardIds")?.split(',') ?: emptyList()
        return boards(store.sections.values.filter { it.str("boardId") in ids }.map { it.str("remoteid")!! })
    }

    private fun createBoard(call: Call, user: UserRecord): JsonObject {
        val root = call.param("rootTopic")
        val sections = call.params("sections").ifEmpty { listOfNotNull(root) }
        if (sections.isEmpty()) return fail(ERROR_INVALID, "A board needs a topic")
        val board = store.newBoard(user, call.param("title"), root, sections)
        return boards(listOf(board.str("remoteid")!!))
    }

    /** The topics offered for a board made from the topic: the groups of topics.json. */
    private fun customizeBoard(call: Call): JsonObject {
        val topicId = call.param("topicId")
        val groups = JsonArray()
        val related = store.topics.getAsJsonObject("related")?.getAsJsonArray(topicId ?: "")
        related?.forEach { g ->
            val group = g.asJsonObject
            val preselected = group.getAsJsonArray("preselect")?.map { it.asString }?.toSet() ?: emptySet()
            groups.add(JsonObject().apply {
                addProperty("groupid", group.str("groupid"))
                addProperty("title", group.str("title"))
                add("subsections", JsonArray().apply {
                    group.getAsJsonArray("topics")?.forEach { t ->
                        add(store.topicInfo(t.asString).apply { addProperty("preselect", t.asString in preselected) })
                    }
                })
            })
        }
        return ok().apply { add("groups", groups) }
    }

    private fun userBoard(user: UserRecord, boardId: String?): JsonObject? =
        store.sections.values.firstOrNull { it.str("boardId") == boardId && it.str("remoteid") in user.boards }

    private fun updateBoard(call: Call, user: UserRecord): JsonObject {
        val board = userBoard(user, call.param("boardId")) ?: return fail(ERROR_NOT_FOUND, "No such board")
        val version = call.param("version")?.toIntOrNull()
        if (version != null && version != board.get("version").asInt) return fail(ERROR_CONFLICT, "The board has changed; reload it")
        val subsections = board.getAsJsonArray("subsections")
        val remove = call.params("removeSections").toSet()
        subsections.removeAll { it.asJsonObject.str("remoteid") in remove }
        for (id in call.params("addSections")) {
            if (subsections.none { it.asJsonObject.str("remoteid") == id }) subsections.add(store.topicInfo(id))
        }
        board.addProperty("version", board.get("version").asInt + 1)
        // the favorites show the board as it is now
        user.favorites.replaceAll { if (it.str("boardId") == board.str("boardId")) store.tocSection(board) else it }
        return boards(listOf(board.str("remoteid")!!))
    }

    private fun deleteBoard(call: Call, user: UserRecord): JsonObject {
        val board = userBoard(user, call.param("boardId")) ?: return fail(ERROR_NOT_FOUND, "No such board")
        val id = board.str("remoteid")!!
        user.boards.remove(id)
        store.sections.remove(id)
        if (user.favorites.removeAll { it.str("remoteid") == id }) user.favoritesRevision++
        return ok()
    }

    // ---- magazines ----

    private fun magazine(section: JsonObject): JsonObject {
        val owner = section.get("owner")?.asInt?.let { store.userById(it) }
        return JsonObject().apply {
            for (key in listOf("remoteid", "magazineTarget", "title", "description", "feedType", "magazineVisibility", "boardId")) {
                section.get(key)?.let { add(key, it) }
            }
            addProperty("service", section.str("service") ?: "flipboard")
            section.str("image")?.let { addProperty("imageURL", it); addProperty("image", it) }
            section.str("rootTopic")?.let { add("rootTopic", store.topicInfo(it)) }
            if (owner != null) {
                add("author", JsonObject().apply {
                    addProperty("userid", owner.userid.toString())
                    addProperty("authorDisplayName", owner.name)
                    addProperty("authorUsername", owner.username)
                    owner.image?.let { addProperty("authorImage", it) }
                })
            }
        }
    }

    private fun magazines(ids: List<String>): JsonArray = JsonArray().apply { ids.mapNotNull { store.section(it) }.forEach { add(magazine(it)) } }

    private fun magazineList(ids: List<String>): JsonObject = ok().apply { add("results", magazines(ids)) }

    private fun ownMagazine(call: Call, who: Who): JsonObject? =
        store.magazineByTarget(call.param("target"))?.takeIf { it.get("owner")?.asInt == who.user.userid }

    private fun createMagazine(call: Call, who: Who): JsonObject {
        needsAccount(who)?.let { return it }
        val title = call.param("title")?.trim().orEmpty()
        if (title.isEmpty()) return fail(ERROR_INVALID, "A magazine needs a title")
        val group = call.param("group") == "true"
        return magazine(store.newMagazine(who.user, title, call.param("description"), call.param("magazineVisibility"), group, call.param("rootTopic")))
            .apply { addProperty("success", true) }
    }

    private fun updateMagazine(call: Call, who: Who): JsonObject {
        needsAccount(who)?.let { return it }
        val magazine = ownMagazine(call, who) ?: return fail(ERROR_NOT_FOUND, "No such magazine of yours")
        call.param("title")?.takeIf { it.isNotBlank() }?.let { magazine.addProperty("title", it) }
        call.param("description")?.let { magazine.addProperty("description", it) }
        return ok()
    }

    private fun destroyMagazine(call: Call, who: Who): JsonObject {
        needsAccount(who)?.let { return it }
        val magazine = ownMagazine(call, who) ?: return fail(ERROR_NOT_FOUND, "No such magazine of yours")
        val id = magazine.str("remoteid")!!
        store.sections.remove(id)
        who.user.magazines.remove(id)
        who.user.communities.remove(id)
        if (who.user.favorites.removeAll { it.str("remoteid") == id }) who.user.favoritesRevision++
        return ok()
    }

    /** Moves the magazine to just after the anchor (to the front without one). */
    private fun moveMagazine(call: Call, who: Who): JsonObject {
        needsAccount(who)?.let { return it }
        val magazine = ownMagazine(call, who) ?: return fail(ERROR_NOT_FOUND, "No such magazine of yours")
        val id = magazine.str("remoteid")!!
        val anchor = call.param("anchor")?.let { store.magazineByTarget(it)?.str("remoteid") }
        val list = who.user.magazines
        list.remove(id)
        val at = if (anchor == null) 0 else list.indexOf(anchor) + 1
        if (anchor != null && at == 0) {
            list.add(id)
            return fail(ERROR_NOT_FOUND, "No such anchor magazine")
        }
        list.add(at, id)
        return ok()
    }

    /** A post to a magazine its owner or a contributor writes, or to a group a member writes. */
    private fun post(call: Call, who: Who): JsonObject {
        needsAccount(who)?.let { return it }
        val magazine = store.magazineByTarget(call.param("target")) ?: return fail(ERROR_NOT_FOUND, "No such magazine")
        val userid = who.user.userid
        val mayPost = magazine.get("owner")?.asInt == userid || magazine.getAsJsonArray("contributors")?.any { it.asInt == userid } == true ||
            magazine.str("remoteid") in who.user.communities
        val text = call.param("text")?.trim().orEmpty()
        return when {
            !mayPost -> fail(ERROR_INVALID, "Only the magazine's contributors can post to it")
            text.isEmpty() -> fail(ERROR_INVALID, "Write something to post")
            else -> ok().also { store.addPost(magazine, who.user, text, call.param("url")?.takeIf { it.isNotBlank() }) }
        }
    }

    /** Makes the user a contributor when the token is the user's invitation to the magazine (or the magazine's open one). */
    private fun acceptInvite(call: Call, who: Who): JsonObject {
        needsAccount(who)?.let { return it }
        val magazine = store.magazineByTarget(call.param("target")) ?: return fail(ERROR_NOT_FOUND, "No such magazine")
        val token = call.param("token")
        val invites = magazine.getAsJsonObject("invites")
        val mine = invites?.str(who.user.userid.toString())
        if (token == null || (token != mine && token != magazine.str("inviteToken"))) return fail(ERROR_INVALID, "The invitation is not valid")
        invites?.remove(who.user.userid.toString())
        val contributors = magazine.getAsJsonArray("contributors") ?: JsonArray().also { magazine.add("contributors", it) }
        if (contributors.none { it.asInt == who.user.userid }) contributors.add(who.user.userid)
        return ok()
    }

    private fun removeContributor(call: Call, who: Who): JsonObject {
        needsAccount(who)?.let { return it }
        val magazine = ownMagazine(call, who) ?: return fail(ERROR_NOT_FOUND, "No such magazine of yours")
        val id = call.param("contributorid")?.toIntOrNull()
        val contributors = magazine.getAsJsonArray("contributors") ?: return fail(ERROR_NOT_FOUND, "No such contributor")
        if (!contributors.removeAll { it.asInt == id }) return fail(ERROR_NOT_FOUND, "No such contributor")
        return ok()
    }

    companion object {
        const val DEFAULT_LIMIT = 20
        const val MAX_FAVORITES = 60
        const val MIN_PASSWORD = 6
        const val ERROR_NOT_SIGNED_IN = 1100
        const val ERROR_WRONG_CREDENTIALS = 1101
        const val ERROR_INVALID = 1102
        const val ERROR_TAKEN = 1103
        const val ERROR_NOT_FOUND = 1104
        const val ERROR_CONFLICT = 1105
        const val ERROR_ACCOUNT_DISABLED = 1107
        const val ERROR_MAX_FAVORITES = 1118
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val USERNAME = Regex("[A-Za-z0-9_]{1,30}")

        /** A URL-encoded path part, decoded (for the "resolve/..." ids). */
        fun decode(text: String): String = URLDecoder.decode(text, "UTF-8")

        fun pathOf(url: String): String? = runCatching { URI(url).path }.getOrNull()
    }
}
