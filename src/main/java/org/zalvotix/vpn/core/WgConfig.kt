/*
 * Writes a wg-quick config for one device and checks the device's peers for clashing ranges. build
 * writes an interface block first, taking its addresses from every peer and any Mullvad entry. It
 * follows with one peer block per server and an optional Mullvad peer that takes all traffic.
 * overlaps compares each pair of peers and returns one message for each pair whose ranges overlap.
 */
package org.zalvotix.vpn.core

import java.io.IOException

object WgConfig {
    /**
     * Build the .conf for the phone's own WireGuard app.
     */
    @Throws(IOException::class)
    fun build(
        d: VpnDevice,
        privateKey: String,
        servers: Map<String, String>,
        home: Set<String> = emptySet(),
        dns: String? = null
    ): String {
        val sb = StringBuilder()
        val addresses = d.peers.map { "${it.address}/32" }.distinct() + listOfNotNull(d.mullvad?.address4, d.mullvad?.address6)
        val label = PeerChecks.oneLine(d.name)

        sb.append("[Interface]\n")
        sb.append("# ZalvoTix device $label\n")
        // Writes the device id line only when the device has one.
        d.deviceId?.let { sb.append("# lp-device: $it\n") }
        sb.append("PrivateKey = $privateKey\n")
        sb.append("Address = ${addresses.joinToString(", ")}\n")
        (dns ?: d.mullvad?.dns)?.let { sb.append("DNS = $it\n") }
        // One device, one interface, so one MTU for all of it. The lowest is the
        // safe common ceiling: a size that fits a smaller hop fits a bigger one.
        d.peers.mapNotNull { it.mtu }.minOrNull()?.let { sb.append("MTU = $it\n") }

        for (peer in d.peers) {
            val useLan = peer.serverId in home
            // Servers listed in home prefer the LAN endpoint and fall back to the public one; all
            // others do the reverse.
            val endpoint = if (useLan) (peer.lanEndpoint ?: peer.endpoint) else (peer.endpoint ?: peer.lanEndpoint)
            sb.append("\n[Peer]\n")
            // Labels the block with the server's name from servers, or with the raw serverId when
            // it has none.
            sb.append("# ${PeerChecks.oneLine(servers[peer.serverId] ?: peer.serverId)}\n")
            sb.append("PublicKey = ${peer.serverPublicKey}\n")
            // Leaves out the Endpoint line when neither endpoint is set.
            if (endpoint != null) sb.append("Endpoint = $endpoint\n")
            sb.append("AllowedIPs = ${peer.allowedIps}\n")
            sb.append("PersistentKeepalive = ${peer.keepalive}\n")
        }

        // Routes all IPv4 and IPv6 traffic through the Mullvad peer, with a fixed keepalive of 25.
        d.mullvad?.let { m ->
            sb.append("\n[Peer]\n")
            sb.append("# Mullvad ${m.relay}\n")
            sb.append("PublicKey = ${m.publicKey}\n")
            sb.append("Endpoint = ${m.endpoint}\n")
            sb.append("AllowedIPs = 0.0.0.0/0, ::/0\n")
            sb.append("PersistentKeepalive = 25\n")
        }

        return sb.toString()
    }

    // Flag any two of the device's peers whose ranges overlap, since the phone
    // can't tell such peers apart.
    fun overlaps(d: VpnDevice, names: Map<String, String>): List<String> {
        val out = mutableListOf<String>()
        // Uses a peer's allowed IPs as its range, or its own address when those don't parse; a
        // peer with neither left as null is skipped in every comparison.
        val spanned = d.peers.map { peer ->
            peer to (Cidr.parse(peer.allowedIps) ?: Cidr.parse(peer.address))
        }
        for (i in spanned.indices) {
            // Starting at i + 1 checks each pair once, so three peers that all overlap give three
            // messages.
            for (j in i + 1 until spanned.size) {
                val a = spanned[i]
                val b = spanned[j]
                val ca = a.second
                val cb = b.second
                if (ca != null && cb != null && ca.overlaps(cb)) {
                    val na = names[a.first.serverId] ?: a.first.serverId
                    val nb = names[b.first.serverId] ?: b.first.serverId
                    // Quotes only the first peer's range in the message.
                    out += "$na and $nb use the same private addresses (${a.second}), so the device can't tell them apart. Move one with \"security vpn renumber\" on that server."
                }
            }
        }
        return out
    }
}
