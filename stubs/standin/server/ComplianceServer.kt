// Stand-in for the compliance server (outside code that can't be had here).
// A plain HTTP server on loopback that keeps everything in memory and computes
// every answer from the request, so the compliance module can be tried and tested.
package standin.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.Period
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

class ComplianceServer(val settings: Settings = Settings.fromSystemProperties()) {

    data class Settings(
        var manualAuthEnable: Boolean = true,
        var waitingCards: MutableSet<String> = mutableSetOf(),
        var loginAccounts: MutableMap<String, String> = mutableMapOf(),
        var v1Tokens: MutableMap<String, String> = mutableMapOf(),
        var policyModel: String = "server",
        var heartbeatInterval: Int = 120,
        var minAge: Int = 0,
        var windowStart: String = "00:00",
        var windowEnd: String = "23:59",
        var days: MutableSet<Int> = (1..7).toMutableSet(),
        var holidays: MutableSet<String> = mutableSetOf(),
        var failures: MutableMap<String, Int> = mutableMapOf(),
    ) {
        companion object {
            fun fromSystemProperties(): Settings {
                val s = Settings()
                prop("server.manualAuth")?.let { s.manualAuthEnable = it.toBoolean() }
                prop("server.waitingCards")?.let { s.waitingCards = list(it).toMutableSet() }
                prop("server.loginAccounts")?.let { s.loginAccounts = pairs(it) }
                prop("server.v1Tokens")?.let { s.v1Tokens = pairs(it) }
                prop("server.policyModel")?.let { s.policyModel = it }
                prop("server.heartbeatInterval")?.let { s.heartbeatInterval = it.toInt() }
                prop("server.minAge")?.let { s.minAge = it.toInt() }
                prop("server.window")?.let {
                    s.windowStart = it.substringBefore('-').trim()
                    s.windowEnd = it.substringAfter('-').trim()
                }
                prop("server.days")?.let { s.days = list(it).map(String::toInt).toMutableSet() }
                prop("server.holidays")?.let { s.holidays = list(it).toMutableSet() }
                prop("server.fail")?.let { v ->
                    s.failures = pairs(v).mapValues { it.value.toInt() }.toMutableMap()
                }
                return s
            }

            private fun prop(name: String): String? = System.getProperty(name)

            private fun list(value: String): List<String> =
                value.split(',').map { it.trim() }.filter { it.isNotEmpty() }

            private fun pairs(value: String): MutableMap<String, String> =
                value.split(';').map { it.trim() }.filter { it.contains('=') }
                    .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
                    .toMutableMap()
        }
    }

    /** What the server remembers about an issued token. */
    private class Holder(val age: Int, val ageLimit: Int, val userId: String)

    /** An answer other than 200, carried up to the handler. */
    private class Failure(val status: Int, val error: String, msg: String) : Exception(msg)

    private val tokens = ConcurrentHashMap<String, Holder>()
    private val lastTokenOfUser = ConcurrentHashMap<String, String>()
    private val monthTotals = ConcurrentHashMap<String, Long>()
    private val log = Collections.synchronizedList(mutableListOf<String>())
    private var server: HttpServer? = null

    val port: Int get() = server!!.address.port
    val url: String get() = "http://127.0.0.1:$port"
    val requests: List<String> get() = synchronized(log) { log.toList() }

    fun start(): ComplianceServer {
        val wanted = System.getProperty("server.port")?.toInt() ?: 0
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), wanted), 0)
        s.createContext("/") { exchange -> handle(exchange) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val uri = ex.requestURI
        // A target starting with "//" is read as an authority; put it back into the path.
        val rawPath = (uri.rawAuthority?.let { "//$it" } ?: "") + (uri.rawPath ?: "")
        log.add(ex.requestMethod + " " + rawPath + (uri.rawQuery?.let { "?$it" } ?: ""))
        try {
            val path = normalise(rawPath)
            settings.failures.entries.firstOrNull { normalise(it.key) == path }?.let {
                throw Failure(it.value, "server_error", "failure set for $path")
            }
            send(ex, 200, route(ex, path, query(uri.rawQuery)))
        } catch (f: Failure) {
            send(ex, f.status, error(f.status, f.error, f.message ?: ""))
        } catch (e: Exception) {
            send(ex, 500, error(500, "server_error", e.toString()))
        }
    }

    private fun route(ex: HttpExchange, path: String, query: Map<String, String>): JsonObject =
        when (ex.requestMethod + " " + path) {
            "GET /real-name/v1/get-global-config" ->
                buildJsonObject { put("manual_auth_enable", settings.manualAuthEnable) }
            "POST /real-name/v1/anti-addiction-token-manual" -> manual(ex)
            "GET /real-name/v1/anti-addiction-token" -> lookup(ex)
            "GET /real-name/v1/anti-addiction-token-taptap" -> loginToken(ex)
            "POST /real-name/v1/anti-addiction-token-upgrade" -> upgrade(ex)
            "GET /anti-addiction/v1/get-config-by-token" -> config(ex)
            "POST /anti-addiction/v1/heartbeat" -> heartbeat(ex)
            "GET /anti-addiction/v1/payable" -> payable(ex, query)
            "POST /anti-addiction/v1/payment-submit" -> paymentSubmit(ex)
            else -> throw Failure(404, "not_found", "no route for ${ex.requestMethod} $path")
        }

    // --- identity ---

    private fun manual(ex: HttpExchange): JsonObject {
        val body = body(ex)
        val name = body.string("name")
        val card = body.string("idcard")
        // Any non-blank name is accepted, and it is never compared with the card. Real-name
        // verification checks the name and card pair against identity records, so a name that does
        // not match the card passes here.
        if (name.isNullOrBlank()) throw Failure(400, "invalid_name", "name is empty")
        if (card == null || ageOf(card) == null) throw Failure(400, "invalid_idcard", "id card is not valid")
        return issue(card, userId(ex))
    }

    private fun lookup(ex: HttpExchange): JsonObject {
        val userId = userId(ex)
        val token = lastTokenOfUser[userId] ?: throw Failure(404, "not_found", "no token for user '$userId'")
        if (token.isEmpty()) return state("waiting", "", 0)
        return state("pass", token, tokens.getValue(token).ageLimit)
    }

    private fun loginToken(ex: HttpExchange): JsonObject {
        val mac = parseMac(ex.requestHeaders.getFirst("Authorization"))
            ?: throw Failure(403, "invalid_authorization", "missing or unparseable MAC authorization")
        val ts = mac.getValue("ts").toLong()
        if (abs(System.currentTimeMillis() / 1000 - ts) > 300) {
            throw Failure(400, "invalid_time", "ts is more than 5 minutes away from the server clock")
        }
        val card = settings.loginAccounts[mac.getValue("id")]
            ?: throw Failure(403, "invalid_authorization", "unknown login account")
        return issue(card, userId(ex))
    }

    private fun upgrade(ex: HttpExchange): JsonObject {
        val old = body(ex).string("anti_addiction_token_v1")
        val card = settings.v1Tokens[old] ?: throw Failure(400, "invalid_token", "unknown v1 token")
        return issue(card, userId(ex))
    }

    /** `MAC id="..",ts="..",nonce="..",mac=".."` -> its fields, or null when it is not one. */
    private fun parseMac(header: String?): Map<String, String>? {
        if (header == null || !header.startsWith("MAC ")) return null
        val fields = Regex("(\\w+)=\"([^\"]*)\"").findAll(header).associate { it.groupValues[1] to it.groupValues[2] }
        if (listOf("id", "ts", "nonce", "mac").any { fields[it].isNullOrEmpty() }) return null
        if (!fields.getValue("ts").matches(Regex("\\d{10}"))) return null
        return fields
    }

    private fun issue(card: String, userId: String): JsonObject {
        val age = ageOf(card) ?: throw Failure(400, "invalid_idcard", "id card is not valid")
        // A card under review answers waiting on every route, and so does its user's lookup.
        if (card in settings.waitingCards) {
            if (userId.isNotEmpty()) lastTokenOfUser[userId] = ""
            return state("waiting", "", 0)
        }
        val token = UUID.randomUUID().toString().replace("-", "")
        val holder = Holder(age, ageLimitOf(age), userId)
        tokens[token] = holder
        if (userId.isNotEmpty()) lastTokenOfUser[userId] = token
        return state("pass", token, holder.ageLimit)
    }

    private fun state(status: String, token: String, ageLimit: Int) = buildJsonObject {
        put("status", status)
        put("anti_addiction_token", token)
        put("age_limit", ageLimit)
    }

    /** Age in whole years from an 18-character id card, or null when the card is not valid. */
    private fun ageOf(card: String): Int? {
        // Only the card's shape and its birth date are checked, and the 18th character may be any
        // digit or X. On a real 18-character resident id card, the last character is a check digit
        // computed from the first 17, so a card with a wrong check digit is still accepted here.
        if (card.length != 18 || !card.take(17).all { it.isDigit() }) return null
        if (!card[17].isDigit() && card[17] != 'X') return null
        val birth = try {
            LocalDate.parse(card.substring(6, 14), BIRTH)
        } catch (e: Exception) {
            return null
        }
        val today = LocalDate.now()
        if (birth.isAfter(today)) return null
        return Period.between(birth, today).years
    }

    private fun ageLimitOf(age: Int) = when {
        age < 8 -> 0
        age < 16 -> 8
        age < 18 -> 16
        else -> 18
    }

    // --- anti-addiction ---

    private fun holder(ex: HttpExchange): Holder {
        val token = ex.requestHeaders.getFirst(TOKEN_HEADER) ?: ""
        return tokens[token] ?: throw Failure(401, "token_expired", "unknown anti-addiction token")
    }

    private fun config(ex: HttpExchange): JsonObject {
        val h = holder(ex)
        return buildJsonObject {
            putJsonObject("real_name_state") {
                put("age_limit", h.ageLimit.toString())
                put("is_adult", h.age >= 18)
            }
            putJsonObject("anti_addiction") {
                put("policy_active", "time_range")
                put("policy_model", settings.policyModel)
                put("policy_heartbeat_interval", settings.heartbeatInterval)
            }
            putJsonObject("age_check_result") { put("allow", h.age >= settings.minAge) }
            putJsonObject("local") {
                putJsonObject("time_range") {
                    putJsonObject("text") {
                        putJsonObject("allow") {
                            put("title", "健康游戏提示")
                            put("description", "您今日游戏时间还剩余 # \${remaining} # 分钟")
                        }
                        put("reject", REJECT_TEXTS)
                    }
                    putJsonArray("holidays") { settings.holidays.forEach { add(it) } }
                    put("time_start", settings.windowStart)
                    put("time_end", settings.windowEnd)
                }
            }
        }
    }

    private fun heartbeat(ex: HttpExchange): JsonObject {
        val h = holder(ex)
        body(ex) // {"session_id": ".."}: read, nothing to do with it
        val remain = if (h.age >= 18) 86400L else remainingToday()
        return buildJsonObject {
            put("remain_time", remain)
            if (remain <= 0) REJECT_TEXTS.forEach { (key, text) -> put(key, text) }
        }
    }

    /** Seconds left in today's allowed window for minors; 0 outside it or on a day without play. */
    private fun remainingToday(): Long {
        val today = LocalDate.now()
        val allowedDay = today.dayOfWeek.value in settings.days || today.toString() in settings.holidays
        if (!allowedDay) return 0
        val now = LocalTime.now()
        val start = LocalTime.parse(settings.windowStart)
        val end = LocalTime.parse(settings.windowEnd)
        if (now.isBefore(start) || now.isAfter(end)) return 0
        return Duration.between(now, end).seconds
    }

    private fun payable(ex: HttpExchange, query: Map<String, String>): JsonObject {
        val h = holder(ex)
        val amount = query["amount"]?.toLongOrNull() ?: 0
        val spent = monthTotals[monthKey(ex)] ?: 0
        val refusal = when {
            h.age >= 18 -> null
            h.age < 8 -> "根据国家相关规定，您当前为未满 8 周岁的用户，无法使用充值相关功能。"
            h.age < 16 && (amount > 5000 || spent + amount > 20000) ->
                "根据国家相关规定，您当前为 8 周岁以上未满 16 周岁的用户，单次充值金额不得超过 50 元人民币，每月充值金额累计不得超过 200 元人民币。"
            h.age >= 16 && (amount > 10000 || spent + amount > 40000) ->
                "根据国家相关规定，您当前为 16 周岁以上未满 18 周岁的用户，单次充值金额不得超过 100 元人民币，每月充值金额累计不得超过 400 元人民币。"
            else -> null
        }
        return buildJsonObject {
            put("status", refusal == null)
            put("title", if (refusal == null) "" else "健康消费提示")
            put("description", refusal ?: "")
        }
    }

    private fun paymentSubmit(ex: HttpExchange): JsonObject {
        holder(ex)
        val amount = body(ex)["amount"]?.jsonPrimitive?.longOrNull ?: 0
        val total = monthTotals.merge(monthKey(ex), amount, Long::plus)!!
        return buildJsonObject {
            put("amount", amount)
            put("month_total", total)
        }
    }

    private fun monthKey(ex: HttpExchange) = (ex.requestHeaders.getFirst(TOKEN_HEADER) ?: "") + " " + YearMonth.now()

    // --- plumbing ---

    private fun userId(ex: HttpExchange) = ex.requestHeaders.getFirst("X-TAP-Game-User-Id") ?: ""

    private fun body(ex: HttpExchange): JsonObject {
        val text = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
        return if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
    }

    private fun JsonObject.string(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull

    private fun query(raw: String?): Map<String, String> =
        (raw ?: "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    private fun normalise(path: String) = "/" + path.trimStart('/')

    private fun error(status: Int, error: String, msg: String) = buildJsonObject {
        put("code", status)
        put("error", error)
        put("msg", msg)
    }

    private fun send(ex: HttpExchange, status: Int, data: JsonObject) {
        val bytes = buildJsonObject {
            put("success", status in 200..299)
            put("now", System.currentTimeMillis())
            put("data", data)
        }.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private companion object {
        const val TOKEN_HEADER = "X-TAP-Anti-Addiction-Token"
        val BIRTH: DateTimeFormatter = DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT)

        /** Texts for no play time left: the config's local reject texts and a spent heartbeat's answer. */
        val REJECT_TEXTS = buildJsonObject {
            put("title", "健康游戏提示")
            put("description", "您当前为未成年账号，已被纳入防沉迷系统。当前时段无法游戏。")
        }
    }
}
