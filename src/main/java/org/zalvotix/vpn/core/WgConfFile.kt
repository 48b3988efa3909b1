/*
 * Parses wg-quick style text line by line into interface settings and a list of NetPeerSpec
 * values. It tracks the current section, and lines under a peer header collect in a map that
 * flushPeer turns into a spec when the next header appears or the text ends. The result is null
 * unless at least one keyed peer and one address were read. fullTunnel then checks the parsed
 * peers for a default route.
 */
package org.zalvotix.vpn.core

/**
 * A wg-quick style config as read from text.
 */
class WgConfFile(
    val privateKey: String?,
    val addresses: List<String>,
    val dns: List<String>,
    val mtu: Int?,
    val peers: List<NetPeerSpec>
) {
    /**
     * Does any peer route all IPv4 or all IPv6 traffic?
     */
    val fullTunnel: Boolean get() = peers.any { peer ->
        peer.allowedIps.any { it.trim() == "0.0.0.0/0" || it.trim() == "::/0" }
    }

    companion object {
        private fun splitList(value: String): List<String> =
            value.split(',').map { it.trim() }.filter { it.isNotEmpty() }

        /**
         * Read a wg-quick style text. Returns null when the text has no
         * interface addresses or no peers.
         */
        fun parse(text: String): WgConfFile? {
            val addresses = mutableListOf<String>()
            val dns = mutableListOf<String>()
            var mtu: Int? = null
            var interfacePrivateKey: String? = null
            val peers = mutableListOf<NetPeerSpec>()

            // Holds the lowercased header text; lines under any header other than interface or
            // peer, or before the first header, match no branch and are dropped.
            var section = ""
            // The peer being read, held as a bag of fields until its section ends.
            var current: MutableMap<String, String>? = null

            fun flushPeer() {
                val fields = current ?: return
                // Returns before clearing current, but the next header replaces it with a fresh
                // map, so no fields carry over.
                val serverPublicKey = fields["publickey"] ?: return // a peer without a key is skipped
                // Reads keepalive as 0 when the field is missing or not a number, and reads
                // allowed IPs as an empty list when none were given.
                peers += NetPeerSpec(
                    serverPublicKey,
                    fields["presharedkey"],
                    fields["endpoint"],
                    splitList(fields["allowedips"].orEmpty()),
                    fields["persistentkeepalive"]?.toIntOrNull() ?: 0
                )
                current = null
            }

            for (rawLine in text.lines()) {
                // Drops everything from the first '#', so "Endpoint = host:51820 # home" keeps
                // only "Endpoint = host:51820".
                val line = rawLine.substringBefore('#').trim()
                if (line.isEmpty()) continue

                if (line.startsWith("[")) {
                    // Flushes before switching sections so a peer's fields never mix with the next
                    // block's.
                    flushPeer()
                    // Lowercases the header so "[Peer]" and "[PEER]" both match.
                    section = line.lowercase()
                    if (section == "[peer]") current = mutableMapOf()
                    continue
                }

                // Lowercases keys so "AllowedIPs" and "allowedips" match; a line without '=' gets
                // the whole line as key and an empty value.
                val key = line.substringBefore('=').trim().lowercase()
                val value = line.substringAfter('=', "").trim()

                when (section) {
                    "[interface]" -> when (key) {
                        "privatekey" -> interfacePrivateKey = value
                        "address" -> addresses += splitList(value)
                        "dns" -> dns += splitList(value)
                        "mtu" -> mtu = value.toIntOrNull()
                    }
                    "[peer]" -> {
                        val fields = current ?: continue
                        // A peer may list its allowed addresses on more than one
                        // line; keep them together as one comma separated list.
                        if (key == "allowedips" && fields.containsKey(key)) {
                            fields[key] = fields[key] + "," + value
                        } else {
                            fields[key] = value
                        }
                    }
                }
            }
            // Catches the last peer, which has no following header to trigger a flush.
            flushPeer()

            if (peers.isEmpty() || addresses.isEmpty()) return null

            // A private key that isn't a valid WireGuard key is treated as absent.
            val privateKey = interfacePrivateKey?.takeIf { Wg.validKey(it) }

            return WgConfFile(
                privateKey = privateKey,
                addresses = addresses,
                dns = dns,
                mtu = mtu,
                peers = peers
            )
        }
    }
}
