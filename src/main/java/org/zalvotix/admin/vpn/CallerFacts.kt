/*
 * What EditionAccess may look up about a caller. VpnEditionDoor bridges the VPN module's own
 * CallerFacts to this one.
 */
package org.zalvotix.admin.vpn

interface CallerFacts {
    /** The packages installed under this uid. */
    fun packagesForUid(uid: Int): List<String>
    /** The SHA-256 digests of the certs this package is signed with. */
    fun certsOf(pkg: String): Set<String>
}
