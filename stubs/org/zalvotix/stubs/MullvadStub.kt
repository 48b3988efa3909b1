/*
 * Stands in for the Mullvad API (production: https://api.mullvad.net), which can't be reached
 * here. It serves, on 127.0.0.1, the endpoints MullvadAccountApi and MullvadApi call:
 *   POST   /auth/v1/token                {account_number}      -> {access_token}
 *   GET    /accounts/v1/accounts/me      (Bearer token)        -> {id, expiry, max_devices, can_add_devices}
 *   GET    /accounts/v1/devices          (Bearer token)        -> [device…]
 *   POST   /accounts/v1/devices          {pubkey, hijack_dns}  -> device, 201
 *   DELETE /accounts/v1/devices/<id>     (Bearer token)        -> 204, or 404 for an unknown id
 *   POST   /wg/                          account=…&pubkey=…    -> "ipv4/32,ipv6/128" as plain text
 *   GET    /app/v1/relays and /public/relays/wireguard/v2      -> the stub's relay list
 * Only accounts registered with addAccount (or given to the constructor) are known; any other
 * number gets a 400, with {"code":"INVALID_ACCOUNT"} on /auth/v1/token. Tokens, devices and
 * addresses live in memory and are made from the requests: a device keeps the public key it was
 * sent and gets a fresh id, a two-word name and the next free 10.64.x.y/32 and
 * fc00:bbbb:bbbb:bb01::x:y/128 addresses; an account holds at most 5 devices. The relay list is
 * the stub's own small inventory: a few relays in Sweden, Germany and the USA, with public keys
 * from X25519 key pairs generated at start and entry addresses in 127.0.1.0/24, so a probe of one
 * stays on this machine. start() sets the system property librevpn.mullvad.api to its base URL,
 * which both API classes read for their default base. This is a stand-in, not Mullvad's service.
 */
package org.zalvotix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Local Mullvad API stand-in. [account], when given, is registered with [expiresAt] (ISO-8601,
 * default 30 days from now); [port] 0 picks a free one.
 */
class MullvadStub(account: String? = null, expiresAt: String = inDays(30), port: Int = 0) {
    private class Account(val number: String, val id: String, var expiry: String)

    private class Device(
        val id: String, val name: String, val pubkey: String,
        val ipv4: String, val ipv6: String, val created: String, val hijackDns: Boolean,
    )

    private class Relay(
        val hostname: String, val location: String, val ip: String, val ip6: String,
        val owned: Boolean, val active: Boolean, val daitaFlag: Boolean, val daitaFeature: Boolean,
        val ssExtra: List<String>,
    ) {
        val publicKey: String = newPublicKey()
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val random = SecureRandom()
    private val accounts = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, String>()          // token -> account number
    private val devices = mutableMapOf<String, MutableList<Device>>() // account number -> devices
    private var nextAddress = 2                                   // 10.64.0.1 is the gateway

    private val locations = linkedMapOf(
        "se-got" to ("Sweden" to "Gothenburg"),
        "se-sto" to ("Sweden" to "Stockholm"),
        "de-fra" to ("Germany" to "Frankfurt"),
        "us-nyc" to ("USA" to "New York, NY"),
    )

    private val relays = listOf(
        Relay("se-got-wg-001", "se-got", "127.0.1.1", "2001:db8::1", owned = true, active = true,
            daitaFlag = true, daitaFeature = false, ssExtra = listOf("127.0.2.1")),
        Relay("se-got-wg-002", "se-got", "127.0.1.2", "2001:db8::2", owned = true, active = true,
            daitaFlag = false, daitaFeature = false, ssExtra = emptyList()),
        Relay("se-sto-wg-001", "se-sto", "127.0.1.3", "2001:db8::3", owned = false, active = true,
            daitaFlag = false, daitaFeature = true, ssExtra = emptyList()),
        Relay("de-fra-wg-001", "de-fra", "127.0.1.4", "2001:db8::4", owned = false, active = true,
            daitaFlag = false, daitaFeature = false, ssExtra = emptyList()),
        Relay("de-fra-wg-002", "de-fra", "127.0.1.5", "2001:db8::5", owned = true, active = false,
            daitaFlag = false, daitaFeature = false, ssExtra = emptyList()),
        Relay("us-nyc-wg-001", "us-nyc", "127.0.1.6", "2001:db8::6", owned = false, active = true,
            daitaFlag = false, daitaFeature = false, ssExtra = emptyList()),
    )

    init {
        if (account != null) addAccount(account, expiresAt)
    }

    /** Base URL, e.g. http://127.0.0.1:41234 (no trailing slash). */
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    /** Registers (or re-dates) a 16-digit account number with its expiry as ISO-8601 text. */
    @Synchronized
    fun addAccount(number: String, expiresAt: String) {
        require(number.length == 16 && number.all { it.isDigit() }) { "account number is 16 digits" }
        accounts[number]?.let { it.expiry = expiresAt; return }
        accounts[number] = Account(number, UUID.randomUUID().toString(), expiresAt)
        devices[number] = mutableListOf()
    }

    /** The public keys of the devices now on [number], oldest first. */
    @Synchronized
    fun devicePubkeys(number: String): List<String> = devices[number].orEmpty().map { it.pubkey }

    /** Starts serving and points librevpn.mullvad.api at this stub. */
    fun start(): MullvadStub {
        server.createContext("/") { handle(it) }
        server.start()
        System.setProperty(PROPERTY, base)
        return this
    }

    fun stop() {
        server.stop(0)
        if (System.getProperty(PROPERTY) == base) System.clearProperty(PROPERTY)
    }

    @Synchronized
    private fun handle(x: HttpExchange) {
        x.use {
            val path = x.requestURI.path
            val m = x.requestMethod
            val body = x.requestBody.readBytes().toString(Charsets.UTF_8)
            when {
                path == "/auth/v1/token" -> if (m == "POST") token(x, body) else notAllowed(x)
                path == "/accounts/v1/accounts/me" -> if (m == "GET") me(x) else notAllowed(x)
                path == "/accounts/v1/devices" -> when (m) {
                    "GET" -> listDevices(x)
                    "POST" -> addDevice(x, body)
                    else -> notAllowed(x)
                }
                path.startsWith("/accounts/v1/devices/") ->
                    if (m == "DELETE") removeDevice(x, path.removePrefix("/accounts/v1/devices/")) else notAllowed(x)
                path == "/wg/" || path == "/wg" -> if (m == "POST") wg(x, body) else notAllowed(x)
                path == "/app/v1/relays" || path == "/public/relays/wireguard/v2" ->
                    if (m == "GET") json(x, 200, relayList().toString()) else notAllowed(x)
                else -> error(x, 404, "NOT_FOUND", "No such endpoint")
            }
        }
    }

    private fun token(x: HttpExchange, body: String) {
        val number = field(body, "account_number")
            ?: return error(x, 400, "INVALID_BODY", "account_number is required")
        if (number !in accounts) return error(x, 400, "INVALID_ACCOUNT", "Invalid account number")
        val token = hex(24)
        tokens[token] = number
        json(x, 200, buildJsonObject { put("access_token", token) }.toString())
    }

    private fun me(x: HttpExchange) {
        val a = accounts[authed(x) ?: return unauthorized(x)] ?: return unauthorized(x)
        val count = devices[a.number].orEmpty().size
        json(x, 200, buildJsonObject {
            put("id", a.id)
            put("expiry", a.expiry)
            put("max_devices", MAX_DEVICES)
            put("can_add_devices", count < MAX_DEVICES)
        }.toString())
    }

    private fun listDevices(x: HttpExchange) {
        val number = authed(x) ?: return unauthorized(x)
        json(x, 200, buildJsonArray { devices[number].orEmpty().forEach { add(it.json()) } }.toString())
    }

    private fun addDevice(x: HttpExchange, body: String) {
        val number = authed(x) ?: return unauthorized(x)
        val pubkey = field(body, "pubkey")
        if (pubkey == null || !validKey(pubkey)) return error(x, 400, "INVALID_PUBKEY", "pubkey must be a 32-byte base64 key")
        if (devices.values.any { list -> list.any { it.pubkey == pubkey } }) {
            return error(x, 400, "PUBKEY_IN_USE", "That public key is already registered")
        }
        val hijack = runCatching {
            (Json.parseToJsonElement(body).jsonObject["hijack_dns"] as? JsonPrimitive)?.booleanOrNull
        }.getOrNull() ?: false
        val d = newDevice(number, pubkey, hijack) ?: return error(x, 400, "MAX_DEVICES_REACHED", "Too many devices")
        json(x, 201, d.json().toString())
    }

    private fun removeDevice(x: HttpExchange, id: String) {
        val number = authed(x) ?: return unauthorized(x)
        val list = devices[number].orEmpty().toMutableList()
        if (!list.removeAll { it.id == id }) return error(x, 404, "DEVICE_NOT_FOUND", "No such device")
        devices[number] = list
        x.sendResponseHeaders(204, -1)
    }

    /** The form-encoded key registration MullvadApi.register uses; answers in plain text. */
    private fun wg(x: HttpExchange, body: String) {
        val form = body.split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val number = form["account"]
        if (number == null || number !in accounts) return text(x, 400, "Invalid account")
        val pubkey = form["pubkey"]
        if (pubkey == null || !validKey(pubkey)) return text(x, 400, "Invalid pubkey")
        val mine = devices[number].orEmpty().firstOrNull { it.pubkey == pubkey }
        if (mine != null) return text(x, 200, "${mine.ipv4},${mine.ipv6}")
        if (devices.values.any { list -> list.any { it.pubkey == pubkey } }) return text(x, 409, "Public key in use")
        val d = newDevice(number, pubkey, false) ?: return text(x, 400, "Too many devices")
        text(x, 201, "${d.ipv4},${d.ipv6}")
    }

    /** Adds a device to [number] with the next free addresses, or null when it already has the maximum. */
    private fun newDevice(number: String, pubkey: String, hijackDns: Boolean): Device? {
        val list = devices.getOrPut(number) { mutableListOf() }
        if (list.size >= MAX_DEVICES) return null
        val n = nextAddress++
        val taken = list.map { it.name }.toSet()
        var name: String
        do { name = "${ADJECTIVES[random.nextInt(ADJECTIVES.size)]} ${NOUNS[random.nextInt(NOUNS.size)]}" } while (name in taken)
        val d = Device(
            id = UUID.randomUUID().toString(),
            name = name,
            pubkey = pubkey,
            ipv4 = "10.${64 + (n shr 16)}.${(n shr 8) and 255}.${n and 255}/32",
            ipv6 = "fc00:bbbb:bbbb:bb01::${Integer.toHexString(n shr 16)}:${Integer.toHexString(n and 0xffff)}/128",
            created = inDays(0),
            hijackDns = hijackDns,
        )
        list += d
        return d
    }

    private fun Device.json(): JsonObject = buildJsonObject {
        put("id", id)
        put("name", name)
        put("pubkey", pubkey)
        put("hijack_dns", hijackDns)
        put("created", created)
        put("ipv4_address", ipv4)
        put("ipv6_address", ipv6)
        putJsonArray("ports") {}
    }

    private fun relayList(): JsonObject = buildJsonObject {
        putJsonObject("locations") {
            locations.forEach { (code, place) ->
                putJsonObject(code) { put("country", place.first); put("city", place.second) }
            }
        }
        putJsonObject("wireguard") {
            putJsonArray("port_ranges") { add(range(53, 53)); add(range(4000, 33433)); add(range(33565, 51820)); add(range(52000, 60000)) }
            put("ipv4_gateway", "10.64.0.1")
            put("ipv6_gateway", "fc00:bbbb:bbbb:bb01::1")
            putJsonArray("shadowsocks_port_ranges") { add(range(51900, 51949)) }
            putJsonArray("relays") {
                relays.forEach { r ->
                    add(buildJsonObject {
                        put("hostname", r.hostname)
                        put("location", r.location)
                        put("active", r.active)
                        put("owned", r.owned)
                        put("ipv4_addr_in", r.ip)
                        put("ipv6_addr_in", r.ip6)
                        put("public_key", r.publicKey)
                        if (r.daitaFlag) put("daita", true)
                        if (r.daitaFeature) putJsonObject("features") { putJsonObject("daita") {} }
                        if (r.ssExtra.isNotEmpty()) putJsonArray("shadowsocks_extra_addr_in") { r.ssExtra.forEach { add(JsonPrimitive(it)) } }
                    })
                }
            }
        }
    }

    private fun range(a: Int, b: Int) = JsonArray(listOf(JsonPrimitive(a), JsonPrimitive(b)))

    /** The account number behind the request's bearer token, or null when it has none we issued. */
    private fun authed(x: HttpExchange): String? {
        val h = x.requestHeaders.getFirst("Authorization") ?: return null
        if (!h.startsWith("Bearer ")) return null
        return tokens[h.removePrefix("Bearer ").trim()]?.takeIf { it in accounts }
    }

    private fun field(body: String, key: String): String? = runCatching {
        (Json.parseToJsonElement(body).jsonObject[key] as? JsonPrimitive)?.contentOrNull
    }.getOrNull()

    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun unauthorized(x: HttpExchange) = error(x, 401, "INVALID_ACCESS_TOKEN", "Missing or unknown access token")

    private fun notAllowed(x: HttpExchange) = error(x, 405, "METHOD_NOT_ALLOWED", "Method not allowed")

    private fun error(x: HttpExchange, status: Int, code: String, detail: String) =
        json(x, status, buildJsonObject { put("code", code); put("detail", detail) }.toString())

    private fun json(x: HttpExchange, status: Int, body: String) = send(x, status, "application/json", body)

    private fun text(x: HttpExchange, status: Int, body: String) = send(x, status, "text/plain", body)

    private fun send(x: HttpExchange, status: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        x.responseHeaders.add("Content-Type", type)
        x.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) x.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val PROPERTY = "librevpn.mullvad.api"
        const val MAX_DEVICES = 5

        private val ADJECTIVES = listOf("brave", "calm", "eager", "fancy", "gentle", "happy", "jolly", "quiet")
        private val NOUNS = listOf("otter", "falcon", "badger", "heron", "lynx", "moose", "panda", "wren")

        /** Now plus [days], as ISO-8601 with a +00:00 offset. */
        private fun inDays(days: Long): String = OffsetDateTime.now(ZoneOffset.UTC).plusDays(days)
            .truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"))

        private fun validKey(k: String): Boolean =
            k.length == 44 && runCatching { Base64.getDecoder().decode(k).size == 32 }.getOrDefault(false)

        /** The raw 32-byte public half of a fresh X25519 key pair, base64. */
        private fun newPublicKey(): String {
            val encoded = KeyPairGenerator.getInstance("X25519").generateKeyPair().public.encoded
            return Base64.getEncoder().encodeToString(encoded.copyOfRange(encoded.size - 32, encoded.size))
        }
    }
}
