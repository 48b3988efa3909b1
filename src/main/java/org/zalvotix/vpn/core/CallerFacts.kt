package org.zalvotix.vpn.core

/**
 * What can be looked up about a caller: the packages behind a uid and the
 * certs a package is signed with.
 */
interface CallerFacts {
    /** The packages installed under this uid. */
    fun packagesForUid(uid: Int): List<String>
    /** The SHA-256 digests of the certs this package is signed with. */
    fun certsOf(pkg: String): Set<String>
}
