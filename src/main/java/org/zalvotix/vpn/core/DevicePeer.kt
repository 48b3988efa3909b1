package org.zalvotix.vpn.core

/** A device's peer on one server. */
data class DevicePeer(
    val serverId: String,
    val address: String,
    val allowedIps: String,
    val remoteName: String,
    val serverPublicKey: String,
    val endpoint: String? = null,
    val lanEndpoint: String? = null,
    val keepalive: Int = 0,
    val mtu: Int? = null,
    val card: String? = null,
)
