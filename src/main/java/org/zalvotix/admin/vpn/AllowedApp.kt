/*
 * One entry of the allowed-apps list: the package (its key), the name shown for it, the signing
 * certificate it was allowed with, and when.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

@Serializable
data class AllowedApp(
    val key: String,
    val name: String,
    /** SHA-256 of the signing certificate, lowercase hex. */
    val fingerprint: String,
    /** When it was allowed, in epoch milliseconds. */
    val since: Long = 0,
)
