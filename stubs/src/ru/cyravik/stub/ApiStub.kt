// Stands in for the app's backend, which can't be had: a small in-process HTTP server on 127.0.0.1 serving the
// endpoints the app's request classes call, its state in memory, seeded from stubs/data/*.json.
package ru.cyravik.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * API stand-in (the app's backend is not rebuilt). [start] serves it once per class loader; [reset] reseeds it.
 * Identity: X-Device-Id, else `Authorization: Bearer <device id>`; a user is created for a device on its first call.
 * Moderators: the seeded user of device "stub-moderator", the devices listed in the system property
 * `cyravik.stub.moderators` (comma-separated, read on [reset]) and those passed to [makeModerator].
 * The Telegram code that the bot would send is printed to the log and readable through [codeFor].
 */
object ApiStub {
    private const val DAY = 86_400_000L
    var server: HttpServer? = null
        private set
    private var base = ""
    private var seq = 1000L

    private val regions = mutableListOf<JSONObject>()
    private val networks = mutableListOf<JSONObject>()
    private val stations = mutableListOf<JSONObject>()
    private val updates = mutableListOf<JSONObject>()
    private val cameras = mutableListOf<JSONObject>()
    private val rooms = mutableListOf<JSONObject>()
    private val messages = mutableListOf<JSONObject>()
    private val channels = mutableListOf<JSONObject>()
    private val posts = mutableListOf<JSONObject>()
    private val users = mutableListOf<JSONObject>()
    private val reports = mutableListOf<JSONObject>()
    private var roles = JSONArray()
    private val devices = HashMap<String, JSONObject>()
    private val linked = HashSet<String>()
    private val codes = HashMap<String, String>()
    private val sets = HashMap<String, MutableSet<Long>>() // "mod", "ban", "fav<user>", "vote<update>", "like<post>", "mark<post>"
    private val times = HashMap<String, Long>() // "seen<user>", "mute<user>"
    private val lastRead = HashMap<Pair<Long, Long>, Long>() // (user, room) → message id
    private val media = HashMap<String, Blob>()
    private val uploads = HashMap<String, String>()

    private class Blob(val type: String, val bytes: ByteArray)
    private class Fail(val code: Int, val body: JSONObject) : Exception(body.toString())

    private fun fail(code: Int, error: String, vararg extra: Pair<String, Any>): Nothing = throw Fail(code, obj("error" to error, *extra))

    /** Starts the server once (a second call answers the same URL) and returns its base URL. */
    @Synchronized
    fun start(): String {
        if (server == null) {
            reset()
            val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            s.createContext("/") { handle(it) }
            s.start()
            val host = s.address.address.hostAddress
            base = "http://${if (':' in host) "[$host]" else host}:${s.address.port}"
            server = s
        }
        return base
    }

    /** The 6-digit code last sent to [deviceId]'s Telegram, or null. */
    @Synchronized
    fun codeFor(deviceId: String): String? = codes[deviceId]

    @Synchronized
    fun makeModerator(deviceId: String) { set("mod") += userOf(deviceId).id }

    /** Throws away all state and reseeds it from the data files. */
    @Synchronized
    fun reset() {
        fun load(name: String) = JSONTokener(ApiStub::class.java.getResourceAsStream("/stubs/$name.json")!!.reader().use { it.readText() }).nextValue()
        fun objs(a: Any?) = (a as JSONArray).let { arr -> List(arr.length()) { arr.getJSONObject(it) } }
        fun ago(o: JSONObject, key: String, ms: Long) = o.put("at", now() - (o.remove(key) as Number).toLong() * ms)
        listOf(regions, networks, stations, updates, cameras, rooms, messages, channels, posts, users, reports).forEach { it.clear() }
        listOf(devices, codes, sets, times, lastRead, media, uploads).forEach { it.clear() }
        linked.clear()
        seq = 1000
        regions += objs(load("regions")); networks += objs(load("networks")); cameras += objs(load("cameras"))
        roles = load("roles") as JSONArray
        for (u in objs(load("users"))) {
            devices[u.remove("device_id") as String] = u
            if (u.remove("moderator") == true) set("mod") += u.id
            users += u
        }
        linked += devices.keys
        for (s in objs(load("stations"))) {
            stations += s
            // a seeded station's state is the last update of a seeded driver
            if (s.has("updated_min_ago")) updates += ago(obj("id" to s.id, "azs_id" to s.id, "user_id" to 2, "status" to s["status"],
                "queue" to s.opt("queue"), "fuel_limit" to s.opt("fuel_limit"), "confirmations" to 0, "disputes" to 0, "x" to s.remove("updated_min_ago")), "x", 60_000)
        }
        val chat = load("chat") as JSONObject
        rooms += objs(chat["rooms"])
        messages += objs(chat["messages"]).onEach { ago(it, "min_ago", 60_000) }
        val blog = load("blog") as JSONObject
        channels += objs(blog["channels"])
        posts += objs(blog["posts"]).onEach { ago(it, "hours_ago", 3_600_000) }
        System.getProperty("cyravik.stub.moderators")?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }?.forEach { makeModerator(it) }
    }

    /** Manual start: serves until the process is stopped. */
    @JvmStatic
    fun main(args: Array<String>) {
        println("API stand-in: ${start()}")
        Thread.currentThread().join()
    }

    // ── helpers ──

    private val JSONObject.id get() = getLong("id")
    private fun now() = System.currentTimeMillis()
    private fun set(kind: String, id: Long = 0) = sets.getOrPut("$kind$id") { sortedSetOf() }
    private fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { (k, v) -> put(k, v) } } // a null value leaves the key out
    private fun ok(vararg kv: Pair<String, Any?>) = obj("ok" to true, *kv)
    private fun arr(items: List<Any>) = JSONArray().apply { items.forEach { put(it) } }
    private fun copy(o: JSONObject) = JSONObject(o.toString())
    private fun time(at: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date(at))
    private fun recent(items: List<JSONObject>, ms: Long) = items.filter { now() - it.getLong("at") < ms }
    private fun find(list: List<JSONObject>, id: Long, missing: String) = list.firstOrNull { it.id == id } ?: fail(404, missing)

    private class Req(ex: HttpExchange) {
        val method: String = ex.requestMethod
        val path: String = ex.requestURI.rawPath.trimEnd('/')
        val type: String = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val device: String? = ex.requestHeaders.getFirst("X-Device-Id")?.takeIf { it.isNotBlank() }
            ?: ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotBlank() }
        val bytes: ByteArray = ex.requestBody.readBytes()
        val json: JSONObject by lazy {
            val text = String(bytes, Charsets.UTF_8)
            if (text.isBlank() || type.startsWith("multipart")) JSONObject()
            else try { JSONObject(text) } catch (e: Exception) { fail(400, "invalid JSON") }
        }
        var args = listOf<String>()

        /** Matches "METHOD /a/ * /b" ('*' is one path segment, captured in [args]). */
        fun at(m: String, pattern: String): Boolean {
            val p = pattern.split("/"); val s = path.split("/")
            if (m != method || p.size != s.size || p.indices.any { p[it] != "*" && p[it] != s[it] }) return false
            args = p.indices.filter { p[it] == "*" }.map { s[it] }
            return true
        }
        fun id(i: Int = 0): Long = args[i].toLongOrNull() ?: fail(404, "not_found")
        fun int(name: String): Int? = query[name]?.toIntOrNull()
        fun dbl(name: String): Double? = query[name]?.toDoubleOrNull()

        /** The file part [name] of a multipart/form-data body. */
        fun part(name: String): Blob {
            val text = String(bytes, Charsets.ISO_8859_1)
            for (p in text.split("--" + type.substringAfter("boundary=", "").trim('"'))) {
                val head = p.substringBefore("\r\n\r\n")
                if (!head.contains("name=\"$name\"")) continue
                val ct = Regex("(?i)content-type: *([^\r\n]+)").find(head)?.groupValues?.get(1) ?: "application/octet-stream"
                return Blob(ct, p.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
            }
            fail(400, "нет файла \"$name\"")
        }
    }

    /** Answers one request; the tests call it too, to answer a request they held back. */
    fun handle(ex: HttpExchange) {
        var code = 200
        var type = "application/json; charset=utf-8"
        val out = try {
            when (val res = synchronized(this) { route(Req(ex)) }) {
                is Blob -> { type = res.type; res.bytes }
                else -> res.toString().toByteArray()
            }
        } catch (f: Fail) {
            code = f.code; f.body.toString().toByteArray()
        } catch (t: Throwable) { // a throwing handler would only close the socket
            code = 500; obj("error" to t.toString()).toString().toByteArray()
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (out.isEmpty()) -1 else out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    private fun route(r: Req): Any {
        r.device?.let { times["seen${userOf(it).id}"] = now() }
        val p = r.path
        return when {
            r.at("GET", "/health") -> obj("status" to "ok", "stations" to stations.size)
            r.method == "GET" && p.startsWith("/media/") -> media[p.removePrefix("/media/")] ?: fail(404, "not_found")
            r.method == "PUT" && p.startsWith("/upload/") -> {
                val key = p.removePrefix("/upload/")
                media[key] = Blob(r.type.ifBlank { uploads[key] ?: fail(404, "not_found") }, r.bytes)
                ok("public_url" to "$base/media/$key")
            }
            p.startsWith("/api/v1/auth/telegram/") -> auth(r)
            listOf("users", "home", "activity", "map").any { p.startsWith("/api/v1/$it") } -> account(r)
            p.startsWith("/api/v1/chat") -> chat(r)
            p.startsWith("/api/blog") || p.startsWith("/api/media") -> blog(r)
            else -> map(r)
        }
    }

    // ── sign-in and users ──

    private fun auth(r: Req): Any {
        val d = r.json.optString("device_id").ifBlank { r.device ?: fail(400, "device_id required") }
        return when {
            r.at("POST", "/api/v1/auth/telegram/want-code") -> { linked += d; ok("device_id" to d) }
            r.at("POST", "/api/v1/auth/telegram/send-code") -> {
                if (d !in linked) fail(400, "no_telegram_link", "device_id" to d, "bot_username" to "sample_auth_bot")
                codes[d] = "%06d".format(java.util.Random().nextInt(1_000_000))
                println("[ApiStub] Telegram code for device $d: ${codes[d]}")
                obj("status" to "sent", "device_id" to d, "telegram_id" to 700_000_000L + userOf(d).id)
            }
            r.at("POST", "/api/v1/auth/telegram/verify") -> {
                if (codes[d] == null || codes[d] != r.json.optString("code")) fail(400, "Неверный код")
                codes.remove(d)
                val u = userOf(d)
                if (!u.has("telegram_id")) u.put("telegram_id", 700_000_000L + u.id).put("telegram_username", "driver${u.id}").put("name", "Водитель ${u.id}")
                ok("device_id" to d, "user" to userJson(u))
            }
            else -> fail(404, "not_found")
        }
    }

    private fun userOf(device: String) = devices.getOrPut(device) { obj("id" to ++seq, "name" to "Гость", "points" to 0).also { users += it } }
    private fun me(r: Req) = userOf(r.device ?: fail(401, "Нет X-Device-Id"))
    private fun user(id: Long) = users.firstOrNull { it.id == id }
    private fun userJson(u: JSONObject) = copy(u).put("is_trucker", u.optString("role") == "trucker")
    private fun award(u: JSONObject, n: Int) = u.put("points", u.optInt("points") + n).getInt("points")
    private fun online() = times.count { (k, v) -> k.startsWith("seen") && now() - v < 5 * 60_000L }

    private fun store(dir: String, blob: Blob): String {
        val key = "$dir/${++seq}.${blob.type.substringAfter("/").substringBefore(";").replace("*", "jpg")}"
        media[key] = blob
        return "$base/media/$key"
    }

    private fun account(r: Req): Any = when {
        r.at("GET", "/api/v1/users/me") -> userJson(me(r))
        r.at("PATCH", "/api/v1/users/me") -> {
            val u = me(r)
            if (r.json.isNull("notify_region_id")) u.remove("notify_region_id")
            else u.put("notify_region_id", find(regions, r.json.optLong("notify_region_id"), "Регион не найден").id)
            userJson(u)
        }
        r.at("POST", "/api/v1/users/me/avatar") -> userJson(me(r).put("photo_url", store("avatars", r.part("avatar"))))
        r.at("POST", "/api/v1/users/me/set-role") -> {
            val u = me(r)
            val role = (0 until roles.length()).map { roles.getJSONObject(it) }.firstOrNull { it["code"] == r.json.optString("role") }
                ?: fail(400, "Неизвестная роль")
            u.put("role", role["code"]).put("role_label", role["label"]).put("role_icon", role["icon"])
            award(u, 5)
            userJson(u)
        }
        r.at("POST", "/api/v1/users/me/heartbeat") -> { me(r); ok("online" to online()) }
        r.at("GET", "/api/v1/users/online/count") -> obj("online" to online())
        r.at("GET", "/api/v1/users/roles") -> roles
        r.at("GET", "/api/v1/home/cards") -> obj("cards" to arr(listOf(
            card("⛽", "АЗС с топливом", stations.count { it.optString("status") in setOf("full", "partial") }, "АЗС", "open_azs_list"),
            card("📷", "Камеры на дорогах", cameras.size, "камер", "open_events"),
            card("📰", "Бортжурнал", posts.size, "постов", "open_feed"))))
        r.at("GET", "/api/v1/activity/stats") -> obj("online" to online(),
            "azs_updated_hour" to recent(updates, 3_600_000).map { it["azs_id"] }.distinct().size,
            "messages_day" to recent(messages, DAY).size, "new_cargo_day" to 0, // no cargo is kept here
            "road_events" to cameras.size, "confirmations_day" to recent(updates, DAY).sumOf { it.getInt("confirmations") })
        r.at("GET", "/api/v1/map/categories") -> obj("categories" to arr(listOf(
            obj("code" to "azs", "label" to "АЗС", "icon" to "⛽", "count" to stations.size),
            obj("code" to "cameras", "label" to "Камеры", "icon" to "📷", "count" to cameras.size))))
        else -> fail(404, "not_found")
    }

    private fun card(icon: String, title: String, count: Int, unit: String, action: String) =
        obj("icon" to icon, "title" to title, "count" to count, "unit" to unit, "action" to action)

    // ── stations, cameras, regions, favourites ──

    private fun network(s: JSONObject) = networks.firstOrNull { it["slug"] == s.optString("network_slug") }?.get("name")
    private fun azsJson(s: JSONObject) = s.put("network_name", network(s)).put("brand", network(s))

    private fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val r = Math.PI / 180
        return 12742.0 * asin(sqrt(sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lng2 - lng1) * r / 2).pow(2)))
    }
    private fun JSONObject.km(lat: Double, lng: Double) = km(lat, lng, getDouble("lat"), getDouble("lng"))
    private fun regionAt(lat: Double, lng: Double) = regions.minByOrNull { it.km(lat, lng) }!!.id

    /** Copies of what the query asks for: near lat/lng within radius_km, of region_id, matching search; at most limit. */
    private fun pick(r: Req, all: List<JSONObject>, text: (JSONObject) -> List<Any?>): List<JSONObject> {
        var list = all
        r.int("region_id")?.let { id -> list = list.filter { it.optInt("region_id") == id } }
        r.query["search"]?.trim()?.lowercase()?.let { s -> list = list.filter { o -> text(o).any { it?.toString()?.lowercase()?.contains(s) == true } } }
        val limit = r.int("limit") ?: 100
        val lat = r.dbl("lat"); val lng = r.dbl("lng")
        if (lat == null || lng == null) return list.take(limit).map(::copy)
        return list.map { it to it.km(lat, lng) }.filter { it.second <= (r.dbl("radius_km") ?: 50.0) }.sortedBy { it.second }
            .take(limit).map { copy(it.first).put("distance_km", Math.round(it.second * 10) / 10.0) }
    }

    private fun updateJson(u: JSONObject) = copy(u).apply {
        remove("at"); put("created_at", time(u.getLong("at")))
        put("user", user(u.getLong("user_id"))?.let { obj("id" to it.id, "name" to it["name"]) })
    }

    private fun update(r: Req) = updates.firstOrNull { it.id == r.id(1) && it.getLong("azs_id") == r.id(0) } ?: fail(404, "Обновление не найдено")

    private fun report(r: Req, key: String, id: Long): JSONObject {
        reports += copy(r.json).put("id", ++seq).put(key, id).put("user_id", me(r).id)
        return ok("report_id" to seq)
    }

    private fun map(r: Req): Any = when {
        r.at("GET", "/api/v1/azs") -> obj("items" to arr(pick(r, stations) { listOf(it["name"], network(it), it.opt("address")) }.map(::azsJson)))
        r.at("GET", "/api/v1/azs/networks") -> obj("networks" to arr(networks))
        r.at("POST", "/api/v1/azs") -> {
            val b = r.json; val u = me(r)
            if (b.optString("name").isBlank() || !b.has("lat") || !b.has("lng")) fail(400, "Укажите название и координаты")
            val lat = b.getDouble("lat"); val lng = b.getDouble("lng")
            val s = obj("id" to ++seq, "name" to b.getString("name").trim(), "lat" to lat, "lng" to lng,
                "network_slug" to b.optString("network_slug").takeIf { sl -> networks.any { it["slug"] == sl } },
                "address" to b.optString("address").ifBlank { null }, "region_id" to regionAt(lat, lng), "status" to "unknown", "queue" to 0,
                "prices" to JSONObject(), "fuel_types" to (b.optJSONArray("fuel_types") ?: JSONArray()), "added_by" to u.id)
            stations += s
            obj("azs" to azsJson(copy(s)), "points_earned" to 15).also { award(u, 15) }
        }
        r.at("POST", "/api/v1/azs/*/logo") -> {
            val s = find(stations, r.id(), "АЗС не найдена").put("logo_url", store("logos", r.part("logo")))
            ok("logo_url" to s["logo_url"], "azs" to azsJson(copy(s)))
        }
        r.at("POST", "/api/v1/azs/*/prices") -> {
            val prices = find(stations, r.id(), "АЗС не найдена").getJSONObject("prices"); val b = r.json
            if (b.length() == 0) fail(400, "Нет цен")
            for (k in b.keys()) prices.put(k, b.optDouble(k).takeIf { it > 0 } ?: fail(400, "Неверная цена: $k"))
            val pts = if (b.length() >= 5) 10 else 3
            ok("prices" to prices, "points_earned" to pts).also { award(me(r), pts) }
        }
        r.at("POST", "/api/v1/azs/*/report") -> report(r, "azs_id", find(stations, r.id(), "АЗС не найдена").id)
        r.at("POST", "/api/v1/updates") -> {
            val b = r.json; val s = find(stations, b.optLong("azs_id"), "АЗС не найдена"); val u = me(r)
            val status = b.optString("status").trim().ifEmpty { fail(400, "Не указан статус") }
            s.put("status", status)
            if (b.has("queue")) s.put("queue", b.optInt("queue"))
            if (b.has("fuel_limit")) s.put("fuel_limit", b.optInt("fuel_limit")) else if (b.has("fuel_state")) s.remove("fuel_limit")
            val up = obj("id" to ++seq, "azs_id" to s.id, "user_id" to u.id, "status" to status, "queue" to b.opt("queue"),
                "comment" to b.opt("comment"), "fuel_state" to b.opt("fuel_state"), "fuel_limit" to b.opt("fuel_limit"),
                "at" to now(), "confirmations" to 0, "disputes" to 0)
            updates += up
            val pts = if (b.has("queue")) 3 else 2
            ok("update" to updateJson(up), "points_earned" to pts).also { award(u, pts) }
        }
        r.at("GET", "/api/v1/azs/*/updates") -> {
            val id = find(stations, r.id(), "АЗС не найдена").id
            obj("items" to arr(updates.filter { it.getLong("azs_id") == id }
                .sortedWith(compareByDescending<JSONObject> { it.getLong("at") }.thenByDescending { it.id }).take(r.int("limit") ?: 20).map(::updateJson)))
        }
        r.at("POST", "/api/v1/azs/*/updates/*/vote") -> vote(r)
        r.at("POST", "/api/v1/azs/*/updates/*/report") -> report(r, "update_id", update(r).id)
        r.at("GET", "/api/v1/cameras") -> obj("items" to arr(pick(r, cameras) { listOf(it.opt("name")) }))
        r.at("POST", "/api/v1/cameras") -> {
            val b = r.json; val u = me(r)
            if (!b.has("lat") || !b.has("lng") || b.optString("cam_type").isBlank()) fail(400, "Укажите тип и координаты камеры")
            val lat = b.getDouble("lat"); val lng = b.getDouble("lng")
            val c = obj("id" to ++seq, "name" to "Камера водителя", "cam_type" to b["cam_type"], "lat" to lat, "lng" to lng,
                "speed_limit" to b.opt("speed_limit"), "direction" to b.opt("direction"), "comment" to b.opt("comment"),
                "region_id" to regionAt(lat, lng), "source" to "user")
            cameras += c
            obj("camera" to c, "points_earned" to 10).also { award(u, 10) }
        }
        r.at("PATCH", "/api/v1/cameras/*") -> {
            val c = find(cameras, r.id(), "Камера не найдена"); me(r)
            for (k in listOf("cam_type", "speed_limit", "direction", "comment")) if (r.json.has(k)) c.put(k, r.json[k])
            ok("camera" to c)
        }
        r.at("GET", "/api/v1/regions") -> obj("items" to arr(regions.map { obj("id" to it.id, "name" to it["name"], "slug" to it["slug"]) }))
        r.at("GET", "/api/v1/favorites") -> obj("azs_ids" to arr(set("fav", me(r).id).toList()))
        r.at("POST", "/api/v1/favorites/*") -> { set("fav", me(r).id) += find(stations, r.id(), "АЗС не найдена").id; ok() }
        r.at("DELETE", "/api/v1/favorites/*") -> { set("fav", me(r).id) -= r.id(); ok() }
        else -> fail(404, "not_found")
    }

    /** A confirm or negative vote; five disputes of data under a day old remove the update and fine its author 20 points. */
    private fun vote(r: Req): JSONObject {
        val up = update(r); val u = me(r)
        if (up.getLong("user_id") == u.id) fail(403, "Нельзя голосовать за своё обновление")
        val field = when (r.json.optString("vote_type")) { "confirm" -> "confirmations"; "negative" -> "disputes"; else -> fail(400, "vote_type: confirm или negative") }
        if (!set("vote", up.id).add(u.id)) fail(409, "Вы уже голосовали")
        up.put(field, up.getInt(field) + 1)
        val penalty = up.getInt("disputes") >= 5 && now() - up.getLong("at") <= DAY
        if (penalty) { updates.remove(up); user(up.getLong("user_id"))?.let { award(it, -20) } }
        return ok("your_points" to award(u, 2), "confirmations" to up["confirmations"], "disputes" to up["disputes"], "penalty_applied" to penalty)
    }

    // ── chat ──

    private fun inRoom(id: Long) = messages.filter { it.getLong("room_id") == id }.sortedBy { it.id }
    private fun name(userId: Long) = user(userId)?.optString("name") ?: "Водитель"

    private fun msgJson(m: JSONObject): JSONObject {
        val uid = m.getLong("user_id")
        val reply = messages.firstOrNull { it.id == m.optLong("reply_to_id") }
        return obj("id" to m.id, "text" to m["text"], "photo_url" to m.opt("photo_url"), "created_at" to time(m.getLong("at")),
            "user" to obj("id" to uid, "name" to name(uid), "photo_url" to user(uid)?.opt("photo_url")),
            "reply_to" to reply?.let { obj("id" to it.id, "text" to it["text"], "user" to obj("name" to name(it.getLong("user_id")))) },
            // read: someone other than its author has read the room up to it
            "is_read" to lastRead.any { (k, v) -> k.second == m.getLong("room_id") && k.first != uid && v >= m.id })
    }

    private fun roomJson(room: JSONObject, viewer: Long?): JSONObject {
        val msgs = inRoom(room.id); val read = lastRead[viewer to room.id] ?: 0L
        return obj("id" to room.id, "name" to room["name"], "icon" to room.optString("icon", "💬"), "message_count" to msgs.size,
            "last_message_at" to (msgs.lastOrNull()?.let { time(it.getLong("at")) } ?: ""),
            "unread_count" to msgs.count { it.id > read && it.getLong("user_id") != viewer })
    }

    private fun delete(u: JSONObject, id: Long): Boolean {
        val m = messages.firstOrNull { it.id == id } ?: return false
        return (m.getLong("user_id") == u.id || u.id in set("mod")) && messages.remove(m)
    }

    private fun target(r: Req): Long {
        if (me(r).id !in set("mod")) fail(403, "Только для модераторов")
        return find(users, r.json.optLong("user_id"), "Пользователь не найден").id
    }

    private fun chat(r: Req): Any = when {
        r.at("GET", "/api/v1/chat/regions") ->
            obj("regions" to arr(regions.filter { g -> rooms.any { it.optLong("region_id") == g.id } }.map { obj("id" to it.id, "name" to it["name"]) }))
        r.at("GET", "/api/v1/chat/rooms") -> {
            val viewer = r.device?.let { userOf(it).id }; val only = r.int("region_id")?.toLong()
            obj("groups" to arr(rooms.groupBy { it.optLong("region_id") }.filterKeys { only == null || it == only }.map { (rid, list) ->
                obj("region" to (regions.firstOrNull { it.id == rid }?.get("name") ?: "Общее"), "rooms" to arr(list.map { roomJson(it, viewer) }))
            }))
        }
        r.at("GET", "/api/v1/chat/rooms/*/messages") -> obj("messages" to arr(inRoom(find(rooms, r.id(), "Чат не найден").id).takeLast(r.int("limit") ?: 50).map(::msgJson)))
        r.at("POST", "/api/v1/chat/rooms/*/messages") -> {
            val room = find(rooms, r.id(), "Чат не найден").id; val uid = me(r).id
            if (uid in set("ban")) fail(403, "Вы заблокированы в чате")
            times["mute$uid"]?.takeIf { it > now() }?.let { fail(403, "Вы не можете писать до ${time(it).substring(11, 16)}") }
            val text = r.json.optString("text").trim(); val photo = r.json.optString("photo_url").trim()
            if (text.isEmpty() && photo.isEmpty()) fail(400, "Пустое сообщение")
            val m = obj("id" to ++seq, "room_id" to room, "user_id" to uid, "text" to text, "photo_url" to photo.ifEmpty { null }, "at" to now(),
                "reply_to_id" to r.json.optLong("reply_to_id").takeIf { rid -> inRoom(room).any { it.id == rid } })
            messages += m
            ok("message" to msgJson(m))
        }
        r.at("POST", "/api/v1/chat/rooms/*/read") -> {
            val key = me(r).id to find(rooms, r.id(), "Чат не найден").id
            lastRead[key] = maxOf(lastRead[key] ?: 0L, r.json.optLong("last_read_id"))
            ok("last_read_id" to lastRead[key])
        }
        r.at("DELETE", "/api/v1/chat/messages/*") -> {
            find(messages, r.id(), "Сообщение не найдено")
            if (!delete(me(r), r.id())) fail(403, "Можно удалять только свои сообщения")
            ok("deleted" to 1)
        }
        r.at("POST", "/api/v1/chat/messages/batch-delete") -> {
            val u = me(r); val ids = r.json.optJSONArray("message_ids") ?: JSONArray()
            ok("deleted" to (0 until ids.length()).count { delete(u, ids.optLong(it)) })
        }
        r.at("POST", "/api/v1/chat/mute") -> {
            val t = target(r)
            val until = now() + r.json.optInt("minutes", 10).coerceAtLeast(1) * 60_000L
            times["mute$t"] = until
            ok("user_id" to t, "muted_until" to time(until))
        }
        r.at("POST", "/api/v1/chat/ban") -> { val t = target(r); set("ban") += t; ok("user_id" to t) }
        r.at("POST", "/api/v1/chat/upload-photo") -> obj("photo_url" to store("chat", r.part("photo")))
        else -> fail(404, "not_found")
    }

    // ── blog ──

    private fun author(id: Long) = user(id)?.let { obj("id" to id, "name" to it["name"], "photo_url" to it.opt("photo_url")) }
    private fun stats(p: JSONObject) = obj("likes" to p.optInt("likes"), "comments" to p.optInt("comments"), "views" to p.optInt("views"))
    private fun channel(u: JSONObject) = channels.firstOrNull { it.getLong("owner_id") == u.id }

    private fun postItem(p: JSONObject): JSONObject {
        val photos = p.optJSONArray("photos") ?: JSONArray()
        return obj("id" to p.id, "author" to author(p.getLong("author_id")), "title" to p["title"], "text_preview" to p.getString("text").take(150),
            "category" to p["category"], "video_thumbnail" to p.opt("video_thumbnail"), "video_duration" to p.opt("video_duration"),
            "photos" to arr((0 until minOf(3, photos.length())).map { photos[it] }), "photo_extra_count" to maxOf(0, photos.length() - 3),
            "stats" to stats(p), "created_at" to time(p.getLong("at")))
    }

    private fun postFull(p: JSONObject, u: JSONObject) = copy(p).apply { listOf("at", "author_id", "likes", "comments", "views").forEach { remove(it) } }
        .put("author", author(p.getLong("author_id"))).put("stats", stats(p)).put("created_at", time(p.getLong("at")))
        .put("is_liked", u.id in set("like", p.id)).put("is_bookmarked", u.id in set("mark", p.id))

    private fun channelJson(c: JSONObject): JSONObject {
        val own = posts.filter { it.getLong("author_id") == c.getLong("owner_id") }
        return obj("id" to c.id, "name" to c["name"], "description" to c.opt("description"), "photo_url" to user(c.getLong("owner_id"))?.opt("photo_url"),
            "post_count" to own.size, "total_likes" to own.sumOf { it.optInt("likes") })
    }

    private fun uploadUrl(key: String, type: String): JSONObject {
        uploads[key] = type
        return obj("upload_url" to "$base/upload/$key", "public_url" to "$base/media/$key", "key" to key)
    }

    /** Adds [user] to the set, or takes them out; answers whether they are in it now. */
    private fun toggle(set: MutableSet<Long>, user: Long) = !set.remove(user) && set.add(user)

    private fun blog(r: Req): Any = when {
        r.at("GET", "/api/blog/posts") -> {
            val page = (r.int("page") ?: 1).coerceAtLeast(1); val per = (r.int("per_page") ?: 20).coerceIn(1, 100)
            val cat = r.query["category"].orEmpty()
            val list = posts.filter { cat.isBlank() || it["category"] == cat }.sortedWith(
                if (r.query["sort"] == "new") compareByDescending { it.getLong("at") }
                else compareByDescending<JSONObject> { it.optInt("likes") }.thenByDescending { it.getLong("at") })
            obj("posts" to arr(list.drop((page - 1) * per).take(per).map(::postItem)), "total" to list.size, "page" to page,
                "pages" to maxOf(1, (list.size + per - 1) / per))
        }
        r.at("GET", "/api/blog/posts/*") -> find(posts, r.id(), "Пост не найден").let { postFull(it.put("views", it.optInt("views") + 1), me(r)) }
        r.at("POST", "/api/blog/posts/*/like") -> {
            val p = find(posts, r.id(), "Пост не найден"); val liked = toggle(set("like", p.id), me(r).id)
            p.put("likes", p.optInt("likes") + if (liked) 1 else -1)
            obj("liked" to liked, "likes_count" to p["likes"])
        }
        r.at("POST", "/api/blog/posts/*/bookmark") -> obj("bookmarked" to toggle(set("mark", find(posts, r.id(), "Пост не найден").id), me(r).id))
        r.at("POST", "/api/blog/posts") -> {
            val b = r.json; val u = me(r)
            if (b.optString("title").isBlank() || b.optString("text").isBlank()) fail(400, "Заголовок и текст обязательны")
            fun sub(prefix: String, vararg keys: String) = obj(*keys.map { it to b.opt("${prefix}_$it") }.toTypedArray()).takeIf { it.length() > 0 }
            val p = obj("id" to ++seq, "author_id" to u.id, "title" to b.getString("title").trim(), "text" to b.getString("text").trim(),
                "category" to b.optString("category").ifBlank { "experience" }, "video_url" to b.opt("video_url"),
                "video_duration" to b.opt("video_duration"), "video_thumbnail" to b.opt("video_thumbnail"),
                "photos" to (b.optJSONArray("photos") ?: JSONArray()), "location" to sub("location", "name", "desc", "lat", "lng"),
                "info" to sub("info", "mileage", "work_time", "parts_cost", "difficulty"), "likes" to 0, "comments" to 0, "views" to 0, "at" to now())
            posts += p
            postFull(p, u)
        }
        r.at("POST", "/api/blog/upload/presigned-url") ->
            uploadUrl("blog/${++seq}-${r.json.optString("filename").replace(Regex("[^\\w.-]"), "_")}", r.json.optString("content_type").ifBlank { "application/octet-stream" })
        r.at("GET", "/api/media/upload-url") -> {
            val type = r.query["type"].orEmpty().replace(Regex("\\W"), ""); val ext = r.query["ext"].orEmpty().replace(Regex("\\W"), "")
            uploadUrl("media/${++seq}-$type.$ext", "${if (type == "video") "video" else "image"}/$ext")
        }
        r.at("GET", "/api/blog/channels") -> obj("channels" to arr(channels.map(::channelJson)))
        r.at("POST", "/api/blog/channels") -> {
            val u = me(r); val name = r.json.optString("name").trim().ifEmpty { fail(400, "Введите название канала") }
            if (channel(u) != null) fail(409, "У вас уже есть канал")
            obj("id" to ++seq, "owner_id" to u.id, "name" to name, "description" to r.json.opt("description")).also { channels += it }.let(::channelJson)
        }
        r.at("GET", "/api/blog/channels/me") -> obj("channel" to (channel(me(r))?.let(::channelJson) ?: JSONObject.NULL))
        r.at("PATCH", "/api/blog/channels/me") -> {
            val c = channel(me(r)) ?: fail(404, "Канала ещё нет")
            if (r.json.has("name")) c.put("name", r.json.optString("name").trim().ifEmpty { fail(400, "Введите название канала") })
            if (r.json.has("description")) c.put("description", r.json.optString("description"))
            channelJson(c)
        }
        else -> fail(404, "not_found")
    }
}
