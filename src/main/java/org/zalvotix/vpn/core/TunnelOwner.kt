/*
 * Resolves a caller to a single owner package and certificate stamp, which owns() later checks
 * against the package's current certs.
 */
package org.zalvotix.vpn.core

object TunnelOwner {
    sealed class Who { class Ok(val pkg: String, val cert: String) : Who(); object Refused : Who() }
    // exactly one owner package; cert = first of its certs (lowercase, sorted)
    fun identify(uid: Int, owners: List<String>, certsOf: (String) -> Set<String>): Who {
        if (owners.size != 1) return Who.Refused
        // Lowercasing and sorting make the stamp stable: certs {"B2","a1"} become ["a1","b2"], so
        // "a1" is stored.
        val certs = certsOf(owners[0]).map { it.lowercase() }.sorted()
        return if (certs.isEmpty()) Who.Refused else Who.Ok(owners[0], certs.first())
    }
    // tunnel is owned by caller only if stamp still matches one of its current certs
    fun owns(t: ExternalTunnel, pkg: String, currentCerts: Set<String>): Boolean =
        t.ownerPackage == pkg && currentCerts.any { it.equals(t.ownerCert, ignoreCase = true) }
}
