/*
 * Wraps Mullvad's account, device and relay HTTP endpoints and turns each response into an Mv
 * result: Ok with a value, or Err with an MvFail kind and a message for the user. Most endpoints
 * go through call. It turns a transport exception into NO_NETWORK, sends a status outside the
 * accepted set to fail, and hands the body to a parser lambda; a null from that lambda becomes a
 * generic "not understood" error. open chains token and then expiry, so a token comes back only
 * after the account's time has been checked against the injected clock. relays does not use call:
 * it tries two endpoints in turn and parses the body with parseRelays and ranges.
 */
package org.zalvotix.vpn.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.platform.Http

/**
 * The Mullvad API endpoints the tunnel needs, reached through an injectable [Http].
 * `base` defaults to the production API.
 */
class MullvadAccountApi(
    private val http: Http,
    private val base: String = System.getProperty("librevpn.mullvad.api") ?: "https://api.mullvad.net",
    /** "now" in unix seconds, injectable so token/expiry logic tests without a live account. */
    private val nowSeconds: () -> Long = { 0L },
) {
    // token sends these plain headers because it has no token yet; auth adds the bearer header for
    // every other account call.
    private val jsonHeaders = mapOf("Content-Type" to "application/json", "Accept" to "application/json")
    private fun auth(token: String) = jsonHeaders + ("Authorization" to "Bearer $token")

    // Returns null when the body is not JSON, is not an object or has no "code", because
    // runCatching swallows the parse failure.
    private fun code(body: String): String? = runCatching {
        appJson.parseToJsonElement(body).jsonObject["code"]?.jsonPrimitive?.contentOrNull
    }.getOrNull()

    /** Map a non-success HTTP status (+ Mullvad's `code` field) to a plain-words [MvFail]. */
    private fun fail(status: Int, body: String): Mv.Err {
        val code = code(body)
        // Mullvad's code is checked before the HTTP status, so a 429 carrying INVALID_ACCOUNT maps
        // to BAD_ACCOUNT rather than THROTTLED. A 401 still maps to the OTHER kind, only with a
        // different message.
        return when {
            code == "INVALID_ACCOUNT" ->
                Mv.Err(MvFail.BAD_ACCOUNT, "That account number isn't right. Check the 16 digits on your Mullvad account.")
            code == "MAX_DEVICES_REACHED" ->
                Mv.Err(MvFail.TOO_MANY_DEVICES, "This Mullvad account already has 5 devices.")
            status == 429 || code == "THROTTLED" ->
                Mv.Err(MvFail.THROTTLED, "Mullvad says too many tries. Wait a few minutes and try again.")
            status == 401 || code == "INVALID_ACCESS_TOKEN" ->
                Mv.Err(MvFail.OTHER, "Mullvad signed this phone out. Try again.")
            else -> Mv.Err(MvFail.OTHER, "Mullvad had a problem ($status). Try again in a moment.")
        }
    }

    /** Run one request, map a non-`ok` status via [fail], and `parse` the body. */
    private fun <T> call(
        method: String,
        path: String,
        headers: Map<String, String>,
        body: String = "",
        ok: Set<Int> = setOf(200, 201, 204),
        parse: (String) -> T?,
    ): Mv<T> {
        // Any exception thrown by the request maps to NO_NETWORK; an error status does not throw
        // and is handled below.
        val r = try {
            http.request(method, base + path, headers, body)
        } catch (e: Exception) {
            return Mv.Err(MvFail.NO_NETWORK, "Couldn't reach Mullvad. Check this phone's connection.")
        }
        // The default set accepts 204, so a DELETE with an empty body still reaches parse.
        if (r.code !in ok) return fail(r.code, r.body)
        // The parse lambdas wrap their work in runCatching, so malformed JSON and missing fields
        // both arrive here as null.
        val v = parse(r.body) ?: return Mv.Err(MvFail.OTHER, "Mullvad's answer wasn't understood.")
        return Mv.Ok(v)
    }

    /**
     * POST `/auth/v1/token` with `{ "account_number": … }` → an access token.
     */
    fun token(account: String): Mv<String> = call(
        "POST", "/auth/v1/token", jsonHeaders,
        body = buildJsonObject { put("account_number", account) }.toString(),
    ) { runCatching { appJson.parseToJsonElement(it).jsonObject["access_token"]?.jsonPrimitive?.contentOrNull }.getOrNull() }

    /** GET `/accounts/v1/accounts/me` → the expiry, parsed to unix seconds. */
    fun expiry(token: String): Mv<Long> = call(
        "GET", "/accounts/v1/accounts/me", auth(token),
    ) { runCatching {
        // If MvTime.parse returns null, the whole lambda returns null and call reports the answer
        // as not understood.
        appJson.parseToJsonElement(it).jsonObject["expiry"]?.jsonPrimitive?.contentOrNull?.let(MvTime::parse)
    }.getOrNull() }

    /**
     * Combined "open the tunnel" flow: one token exchange, then expiry against the injected clock.
     * Returns the token for device calls, or an expired error when the account has run out.
     */
    fun open(account: String): Mv<String> {
        val t = token(account)
        // A failed token exchange is returned unchanged, keeping its original kind and message.
        if (t !is Mv.Ok) return t
        val e = expiry(t.value)
        // Only a successful expiry lookup can block the token; a failed lookup still returns the
        // token. The now() > 0 guard turns the check off under the default clock of 0. For
        // example, with expiry 1000 and now 1000 the result is EXPIRED, while with now 999 the
        // token is returned.
        if (e is Mv.Ok && e.value <= nowSeconds() && nowSeconds() > 0) {
            return Mv.Err(MvFail.EXPIRED,
                "This Mullvad account has run out of time. Add time on mullvad.net, then try again.")
        }
        return t
    }

    /** GET `/accounts/v1/devices`. */
    fun devices(token: String): Mv<List<MvDevice>> = call(
        "GET", "/accounts/v1/devices", auth(token),
    ) { runCatching {
        // jsonArray throws when the body is not an array, and that becomes null and a "not
        // understood" error. Entries without an id or an IPv4 address are dropped rather than
        // failing the list.
        appJson.parseToJsonElement(it).jsonArray.mapNotNull { e -> e.device() }
    }.getOrNull() }

    /**
     * POST `/accounts/v1/devices` `{ pubkey, hijack_dns:true }` → the registered device with its
     * in-tunnel v4/v6 addresses. Device-limit maps to a plain-words error.
     */
    fun addDevice(token: String, publicKey: String): Mv<MvDevice> = call(
        "POST", "/accounts/v1/devices", auth(token),
        body = buildJsonObject { put("pubkey", publicKey); put("hijack_dns", true) }.toString(),
    ) { runCatching { appJson.parseToJsonElement(it).device() }.getOrNull() }

    /** DELETE `/accounts/v1/devices/{id}` → drop a device by its opaque id. */
    fun removeDevice(token: String, id: String): Mv<Unit> {
        // Only letters, digits and '-' may go into the path.
        val safe = id.all { it.isLetterOrDigit() || it == '-' }
        // The id is rejected before any request is made, so for example "a/b" never reaches the
        // path. The accepted id is then inserted into the path unencoded.
        if (!safe) return Mv.Err(MvFail.OTHER, "That device can't be removed.")
        // The lambda returns Unit, which is never null, so any accepted status yields Ok.
        return call("DELETE", "/accounts/v1/devices/$id", auth(token)) { }
    }

    /** Project a device JSON object to [MvDevice], tolerant of absent optional fields. */
    private fun JsonElement.device(): MvDevice? {
        // id and ipv4_address are required and a missing one drops the device; name and pubkey
        // fall back to empty strings, and ipv6 and created may be null.
        val o = this as? JsonObject ?: return null
        fun s(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
        return MvDevice(
            id = s("id") ?: return null,
            name = s("name").orEmpty(),
            pubkey = s("pubkey").orEmpty(),
            ipv4 = s("ipv4_address") ?: return null,
            ipv6 = s("ipv6_address"),
            created = s("created"),
        )
    }

    /**
     * Fetch the full relay list: the app relay endpoint first, then the public WireGuard list.
     */
    fun relays(): Mv<MvRelayList> {
        var lastErr: Mv.Err? = null
        // The paths are tried in order. A non-200 status or an unparsable body moves on to the
        // next path, and the last such error is what gets returned.
        for (path in listOf("/app/v1/relays", "/public/relays/wireguard/v2")) {
            val r = try {
                http.getLarge(base + path)
            } catch (e: Exception) {
                // A transport exception ends the loop at once, so the second path is not tried
                // after a network failure.
                return Mv.Err(MvFail.NO_NETWORK, "Couldn't reach Mullvad. Check this phone's connection.")
            }
            if (r.code != 200) { lastErr = fail(r.code, r.body); continue }
            val parsed = parseRelays(r.body)
            if (parsed is Mv.Ok) return parsed
            lastErr = parsed as Mv.Err
        }
        return lastErr ?: Mv.Err(MvFail.OTHER, "Mullvad's server list wasn't understood.")
    }

    /** Parse the relay-list JSON body. */
    fun parseRelays(body: String): Mv<MvRelayList> { return try {
        // jsonObject throws when the root is not an object, and the outer catch turns that into
        // the "not understood" error.
        val root = appJson.parseToJsonElement(body).jsonObject
        val wg = root["wireguard"]?.jsonObject ?: return Mv.Err(MvFail.OTHER, "Mullvad's server list wasn't understood.")
        // A missing locations object only costs the readable names, which fall back to values
        // derived from the location code.
        val locations = root["locations"] as? JsonObject ?: JsonObject(emptyMap())
        val relays = (wg["relays"] as? JsonArray).orEmpty().mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            // Relays marked inactive are skipped.
            val active = ((o["active"] as? JsonPrimitive)?.booleanOrNull ?: true)
            if (!active) return@mapNotNull null
            val location = (o["location"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
            val loc = locations[location] as? JsonObject
            // DAITA counts if the boolean flag is true or if a features object merely contains a
            // "daita" key, whatever its value.
            val daita = ((o["daita"] as? JsonPrimitive)?.booleanOrNull ?: false) ||
                ((o["features"] as? JsonObject)?.containsKey("daita") == true)
            val ssExtra = (o["shadowsocks_extra_addr_in"] as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                .filter { !it.contains(':') && it.isNotBlank() } // IPv4 only
            MvRelay(
                hostname = (o["hostname"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null,
                countryCode = location.substringBefore('-'),
                country = (loc?.get("country") as? JsonPrimitive)?.contentOrNull
                    ?: location.substringBefore('-').uppercase(),
                city = (loc?.get("city") as? JsonPrimitive)?.contentOrNull
                    ?: location.substringAfter('-', ""),
                ip = (o["ipv4_addr_in"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null,
                publicKey = (o["public_key"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null,
                owned = (o["owned"] as? JsonPrimitive)?.booleanOrNull ?: false,
                daita = daita,
                ssAddrs = ssExtra,
            )
        }
        // An empty result is an error, not an empty Ok, so relays() goes on to try its next
        // endpoint.
        if (relays.isEmpty()) return Mv.Err(MvFail.OTHER, "Mullvad's server list was empty.")
        MvRelayList(
            relays = relays,
            gateway4 = (wg["ipv4_gateway"] as? JsonPrimitive)?.contentOrNull ?: "10.64.0.1",
            ipv6Gateway = (wg["ipv6_gateway"] as? JsonPrimitive)?.contentOrNull,
            portRanges = ranges(wg, "port_ranges"),
            ssPorts = ranges(wg, "shadowsocks_port_ranges"),
        ).let { Mv.Ok(it) }
    } catch (e: Exception) {
        Mv.Err(MvFail.OTHER, "Mullvad's server list wasn't understood.")
    }
    }

    private fun ranges(wg: JsonObject, key: String): List<IntRange> =
        (wg[key] as? JsonArray).orEmpty().mapNotNull { e ->
            val pair = e as? JsonArray ?: return@mapNotNull null
            // An entry that is not an array, or whose first element is not an int, is dropped.
            // jsonPrimitive throws on a nested object, and the outer try in parseRelays catches
            // that.
            val a = pair.getOrNull(0)?.jsonPrimitive?.intOrNull ?: return@mapNotNull null
            // A single-element pair becomes a one-port range, so [53] gives 53..53, while [100,
            // 200] gives 100..200.
            val b = pair.getOrNull(1)?.jsonPrimitive?.intOrNull ?: a
            // If b is less than a, the result is an empty range but it is still kept in the list.
            a..b
        }
}
