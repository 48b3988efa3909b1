/*
 * Derives the tunnel's routes and a destination's owning network from the network specs. Both
 * functions parse peer allowed-IP strings with Prefix.parse and drop any that fail to parse.
 */
package org.zalvotix.vpn.core

/**
 * What goes in the tunnel: the prefixes the networks' peers claim, and which
 * network owns a destination.
 */
object VpnRoutes {

    /**
     * The sorted, distinct prefixes the tunnel routes: every peer's allowed
     * IPs, plus the resolver address when any network sets DNS. v6 prefixes
     * are kept only when some network has a v6 address.
     */
    fun tun(nets: List<NetSpec>): List<String> {
        // A v6 route is only useful when the tunnel has a v6 address.
        val v6ok = nets.any { n -> n.addresses.any { ':' in it } }
        val claims = nets.flatMap { n -> n.peers.flatMap { it.allowedIps } }
        // This host prefix is added once when at least one network has a DNS setting; distinct()
        // later removes any duplicate claims.
        val dnsClaim = if (nets.any { it.dns != null }) listOf("192.0.0.53/32") else emptyList()
        return (claims + dnsClaim)
            .mapNotNull { Prefix.parse(it) }
            .filter { !it.v6 || v6ok }
            .map { it.toString() }.distinct().sorted()
    }

    /**
     * The id of the network whose peers route [dst], or null when none does
     * or [dst] does not parse.
     *
     * Most-specific prefix wins; a tie goes to the lower id.
     */
    fun owner(nets: List<NetSpec>, dst: String): String? {
        val d = Prefix.parse(dst) ?: return null
        // The comparator ranks more prefix bits higher and, at equal bits, the lower id higher: a
        // /16 in "a" and a /24 in "b" give "b"; a /24 in both gives "a".
        return nets.sortedBy { it.id }.flatMap { n ->
            n.peers.flatMap { it.allowedIps }.mapNotNull { Prefix.parse(it) }
                .filter { it.contains(d) }.map { it.bits to n.id }
        }.maxWithOrNull(compareBy<Pair<Int, String>> { it.first }.thenByDescending { it.second })?.second
    }
}
