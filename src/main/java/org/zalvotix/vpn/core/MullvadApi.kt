/*
 * Talks to Mullvad through the injected Http client and reports failures as Result.Err sentences.
 * register checks the account number and key locally before any request, then reads the plain-text
 * address reply. relays downloads the public server list and filters it. pick and peerFor are pure
 * helpers: they take that list and the addresses register returned and produce the peer settings.
 * Nothing is kept between calls beyond the client and the base URL.
 */
package org.zalvotix.vpn.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.platform.Http

/**
 * Mullvad's WireGuard API: one POST to register a device key, and the public
 * relay list.
 *
 * The key must be sent form-encoded, because base64 carries "+", "/" and "="
 * and they have to be escaped. Failed registrations are mapped from the status
 * code and body to a sentence a person can act on.
 */
class MullvadApi(
    private val http: Http,
    private val base: String = System.getProperty("librevpn.mullvad.api") ?: "https://api.mullvad.net",
) {

    /**
     * Ok carries the value; Err carries a finished sentence, so callers can show it without
     * translating codes.
     */
    sealed class Result<out T> {
        class Ok<T>(val value: T) : Result<T>()
        class Err(val message: String) : Result<Nothing>()
    }

    /**
     * Register this device's public key against an account. Returns the IPv4
     * address Mullvad assigned and, if it gave one, the IPv6 address.
     */
    fun register(account: String, publicKey: String): Result<Pair<String, String?>> {
        // Separators in a typed number are dropped, so "1234 5678 9012 3456" becomes 16 digits and
        // passes, while a 15-digit entry is refused before any network call.
        val acct = account.filter { it.isDigit() }
        if (acct.length != 16) {
            return Result.Err("A Mullvad account number is 16 digits.")
        }
        if (!Wg.validKey(publicKey)) {
            return Result.Err("That is not a WireGuard key.")
        }

        // Form-encode the key by hand.
        val form = buildString {
            append("account=").append(acct)
            // Standard base64 uses only letters, digits and these three symbols, so a key fragment
            // like "ab+/c=" is sent as "ab%2B%2Fc%3D"; the account is digits only and needs no
            // escaping.
            append("&pubkey=").append(
                publicKey
                    .replace("+", "%2B")
                    .replace("/", "%2F")
                    .replace("=", "%3D"),
            )
        }

        val resp = try {
            http.post(
                "$base/wg/",
                mapOf("Content-Type" to "application/x-www-form-urlencoded"),
                form,
            )
        } catch (e: Exception) {
            // Any exception thrown by http.post becomes this one message, and the cause is not
            // kept.
            return Result.Err("Couldn't reach Mullvad.")
        }

        val body = resp.body.trim()
        // Both 200 and 201 count as success.
        if (resp.code != 200 && resp.code != 201) {
            return Result.Err(
                when {
                    // Order matters: the body check for the device limit runs before the status
                    // codes, so a 400 whose body says "too many" reports the device limit, not an
                    // unknown account.
                    body.lowercase().contains("too many") ->
                        "This Mullvad account already has five devices. Remove one on Mullvad's account page first."
                    resp.code == 401 || resp.code == 400 || resp.code == 404 ->
                        "Mullvad does not know that account number."
                    // Reached only for codes other than 400, 401 and 404, for example a 403 whose
                    // body mentions an account.
                    body.lowercase().contains("account") ->
                        "Mullvad does not know that account number."
                    // Only a 429 whose body mentions neither phrase lands here.
                    resp.code == 429 -> "Mullvad says too many tries. Wait a few minutes."
                    else ->
                        "Mullvad had a problem (${resp.code}). Try again later."
                },
            )
        }

        // Mullvad answers "ipv4,ipv6" in plain text.
        val parts = body.split(',').map { it.trim() }
        // The IPv4 part must be accepted by Cidr.parse and contain a dot; if no part qualifies,
        // the whole reply is refused even when an IPv6 part is present.
        val ipv4 = parts.firstOrNull { Cidr.parse(it) != null && '.' in it }
            ?: return Result.Err("Mullvad's answer wasn't understood.")
        // IPv6 is optional: the first part containing a colon is taken without parsing, or null
        // when there is none.
        val ipv6 = parts.firstOrNull { ':' in it }
        return Result.Ok(ipv4 to ipv6)
    }

    /**
     * Mullvad's server list. Public: no key, no login, no account.
     * Inactive relays and entries missing a hostname, address or key are left out.
     */
    fun relays(): Result<List<MullvadRelay>> {
        val resp = try {
            http.get("$base/public/relays/wireguard/v2", false, 20_000)
        } catch (e: Exception) {
            return Result.Err("Couldn't reach Mullvad.")
        }
        // Only 200 is accepted here, unlike register, which also takes 201.
        if (resp.code != 200) return Result.Err("Mullvad had a problem (${resp.code}).")
        // Any parse or shape error inside, such as a root that is not a JSON object, is caught and
        // reported as not understood.
        return try {
            val root = appJson.parseToJsonElement(resp.body).jsonObject
            val wg = root["wireguard"]?.jsonObject
                ?: return Result.Err("Mullvad's list wasn't understood.")
            // Missing or non-object locations and relays sections fall back to empty, so a list
            // with no relays ends in the no-servers error rather than an exception.
            val places = (root["locations"] as? JsonObject).orEmpty()
            val items = (wg["relays"] as? JsonArray).orEmpty()
            val out = mutableListOf<MullvadRelay>()
            for (el in items) {
                val o = el as? JsonObject ?: continue
                // Only an explicit false skips a relay; a missing or non-boolean active flag keeps
                // it.
                if ((o["active"] as? JsonPrimitive)?.booleanOrNull == false) continue
                // The relay's location key finds its entry in the locations map.
                val location = str(o, "location") ?: ""
                val place = places[location] as? JsonObject
                val hostname = str(o, "hostname") ?: continue
                val ip = str(o, "ipv4_addr_in") ?: continue
                val key = str(o, "public_key") ?: continue
                out.add(
                    MullvadRelay(
                        hostname = hostname,
                        // Without a locations entry, the key itself reads as country-city.
                        country = (place?.get("country") as? JsonPrimitive)?.contentOrNull
                            ?: location.substringBefore('-'),
                        city = (place?.get("city") as? JsonPrimitive)?.contentOrNull
                            ?: location.substringAfter('-', ""),
                        ip = ip,
                        publicKey = key,
                        owned = (o["owned"] as? JsonPrimitive)?.booleanOrNull == true,
                    ),
                )
            }
            // An empty result is an error, so an Ok always holds at least one relay.
            if (out.isEmpty()) Result.Err("Mullvad's list had no servers.") else Result.Ok(out)
        } catch (e: Exception) {
            Result.Err("Mullvad's list wasn't understood.")
        }
    }

    /**
     * Returns null for an absent key, a JSON null, or an object or array; numbers and booleans
     * come back as their text.
     */
    private fun str(o: JsonObject, key: String): String? =
        (o[key] as? JsonPrimitive)?.contentOrNull

    /**
     * The one server to use for a country.
     *
     * Owned servers first, then by name, so the answer is the same every time.
     */
    fun pick(list: List<MullvadRelay>, country: String? = null): MullvadRelay? {
        // Country matching ignores case. A null country keeps every relay, so pick(list) returns
        // the best relay overall; no match gives null.
        val inPlace = list.filter {
            country == null || it.country.equals(country, ignoreCase = true)
        }
        // Descending on owned puts true first, and ties break on hostname alphabetically, so an
        // owned "b" beats an unowned "a".
        return inPlace
            .sortedWith(
                compareByDescending<MullvadRelay> { it.owned }
                    .thenBy { it.hostname },
            ).firstOrNull()
    }

    /** Build the peer section for a conf from a relay and the assigned addresses. */
    fun peerFor(relay: MullvadRelay, addresses: Pair<String, String?>): MullvadPeer =
        MullvadPeer(
            relay.publicKey,
            "${relay.ip}:51820",
            addresses.first,
            addresses.second,
            "${relay.hostname} (${relay.city}, ${relay.country})",
        )
}
