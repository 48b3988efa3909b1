package org.zalvotix.vpn.core

/** The cleaned values of a tunnel, as carried by [Checked.Ok]. */
internal class Clean(
    val id: String,
    val name: String,
    val icon: String,
    val address: String,
    val privateKey: String,
    val serverPublicKey: String,
    val presharedKey: String?,
    val endpoint: String,
    val allowedIps: List<String>,
    val keepalive: Int,
    val mtu: Int?,
    val dnsServer: String?,
    val dnsDomains: List<String>,
)
