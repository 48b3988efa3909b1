/*
 * The caller check: the calling package must be the wanted one, belong to the calling uid and be
 * signed with the wanted certificate (compared ignoring case). A blank certificate never matches.
 */
package org.zalvotix.vpn.core

internal object ControlCaller {
    fun allow(
        pkg: String?, uid: Int, facts: CallerFacts,
        wantPkg: String = VpnControl.LP_PKG, cert: String = VpnControl.LP_CERT,
    ): Boolean = pkg != null && pkg == wantPkg && cert.isNotBlank() &&
        pkg in facts.packagesForUid(uid) &&
        facts.certsOf(pkg).any { it.equals(cert, ignoreCase = true) }

    /** "where" is also open to the VPN app itself. */
    fun allowWhere(pkg: String?, uid: Int, facts: CallerFacts): Boolean =
        allow(pkg, uid, facts) || allow(pkg, uid, facts, VpnControl.VPN_PKG, VpnControl.VPN_CERT)
}
