package org.zalvotix.vpn.core

import org.zalvotix.admin.vpn.WhereReply

/**
 * Works out which server a peer's tunnel comes out of: the net matching the
 * peer's serverId and the private addresses inside that net a probe can target.
 */
object VpnWhere {

    /**
     * Given the serverId of the net a peer came in over and the nets we
     * currently have, return how to ask where that tunnel comes from.
     * An unknown reply for a missing or unknown serverId.
     */
    fun answer(serverId: String?, nets: List<WhereNet>): WhereReply {
        val key = serverId?.trim()?.lowercase().orEmpty()
        if (key.isEmpty()) return WhereReply()
        val matches = nets.filter { it.spec.serverId?.trim()?.lowercase() == key }
        if (matches.isEmpty()) return WhereReply()
        val name = matches.first().title
        val targets = matches.flatMap { privateAddresses(it.spec) }.distinct()
        return WhereReply(true, name, targets)
    }

    /**
     * Private IPv4 addresses inside this net's allowed routes that a probe can
     * target: for each routed subnet, the net's DNS servers that fall in it, or
     * else the subnet address plus one.
     */
    fun privateAddresses(spec: NetSpec): List<String> {
        val privateDns = (spec.dns?.servers ?: emptyList())
            .mapNotNull { Prefix.parse(it) }
            .filter { !it.v6 && it.bits == 32 }
        val out = mutableListOf<String>()
        for (peer in spec.peers) {
            for (a in peer.allowedIps) {
                val p = Prefix.parse(a) ?: continue
                if (p.v6 || p.bits < 8 || p.bits > 30) continue
                // Prefer the net's own DNS servers that fall in this route.
                val dns = privateDns.filter { p.contains(it) }
                if (dns.isNotEmpty()) out.addAll(dns.map { host(it.bytes) })
                else out.add(host(p.bytes.copyOf().also { it[3] = (it[3] + 1).toByte() }))
            }
        }
        return out.distinct()
    }

    private fun host(b: ByteArray): String =
        b.joinToString(".") { (it.toInt() and 0xff).toString() }
}
