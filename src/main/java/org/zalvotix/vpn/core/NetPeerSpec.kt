/*
 * Serializable peer record; omitted presharedKey and endpoint decode as null, and keepalive as 0.
 */
package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

@Serializable
data class NetPeerSpec(
    val publicKey: String,
    val presharedKey: String? = null,
    val endpoint: String? = null,
    val allowedIps: List<String>,
    val keepalive: Int = 0,
)
