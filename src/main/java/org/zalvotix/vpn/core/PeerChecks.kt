/*
 * Vets a DevicePeer field by field before it can reach a tunnel config. Any failed check rejects
 * the whole peer, except a malformed invite card, which is only dropped. A separate helper cuts
 * free text down to one short line.
 */
package org.zalvotix.vpn.core

/** Validation and text cleanup for tunnel-bound data. Every field is held to a shape
 *  that cannot smuggle in a line break, a second config key, or control characters. */
object PeerChecks {
    private val ENDPOINT = Regex(
        // host = bracketed v6 literal OR dotted label(s) OR one token;
        // the host starts/ends alnum so no leading or trailing '-'/'.'
        "(?:[A-Za-z0-9](?:[A-Za-z0-9.-]{0,251}[A-Za-z0-9])?|\\[[0-9A-Fa-f:]{2,39}\\]):[0-9]{1,5}")

    /**
     * A null endpoint passes. Otherwise the digits after the last colon must fall in 1..65535, so
     * "host:0" fails even though the pattern accepts it.
     */
    fun endpoint(e: String?): Boolean = e == null ||
        ENDPOINT.matches(e) && e.substringAfterLast(':').toInt().let { it in 1..65535 }

    fun allowed(list: String): Boolean {
        val parts = list.split(',').map { it.trim() }
        if (parts.isEmpty() || parts.size > 4) return false   // at most 4 entries
        return parts.all {   // v4 only, /16 or narrower
            val c = Cidr.parse(it) ?: return false
            IpAddr4.looksV4(it) && c.bits >= 16
        }
    }

    /** Checks every string field that can reach a config; returns null if the peer is rejected. */
    fun checked(p: DevicePeer): DevicePeer? {
        // Absent endpoints are scanned as empty strings, so they pass the control-character check.
        listOf(p.address, p.allowedIps, p.remoteName, p.serverPublicKey, p.endpoint.orEmpty(),
            p.lanEndpoint.orEmpty()).forEach { s -> if (s.any { it.isISOControl() }) return null }
        if (p.address.any { it.isWhitespace() }) return null
        if (!Wg.validName(p.remoteName) || !Wg.validKey(p.serverPublicKey)
            || !endpoint(p.endpoint) || !endpoint(p.lanEndpoint)) return null
        // only v4 addresses are accepted
        if (Cidr.parse(p.address) == null || !IpAddr4.looksV4(p.address) || !allowed(p.allowedIps)) return null
        // Keepalive must lie in 0..600. The mtu may be absent, but when set it must lie in
        // 576..9000.
        if (p.keepalive !in 0..600 || p.mtu != null && p.mtu !in 576..9000) return null
        // the invite card must match the card's grammar (version + bounded blob);
        //  no match → the card is dropped, the peer still lands.
        val card = p.card?.takeIf { it.matches(Regex("LPDEV1\\.[A-Za-z0-9_-]{10,600}")) }
        return p.copy(card = card)
    }

    /** One line, no control characters, at most 80 chars. */
    fun oneLine(s: String): String =
        buildString { for (ch in s) if (!ch.isISOControl()) append(ch) }.take(80)
}
