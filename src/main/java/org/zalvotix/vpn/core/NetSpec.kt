package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/** One network as VpnCore stores it and the engine runs it. */
@Serializable
data class NetSpec(
    val id: String,
    val privateKey: String,
    val addresses: List<String>,
    val peers: List<NetPeerSpec>,
    val mtu: Int? = null,
    val dns: NetDnsSpec? = null,
    val fullTunnel: Boolean = false,
    val mullvad: NetMullvad? = null,
    val serverId: String? = null,
    val killSwitch: Boolean = false,
    val carries: NetCarries? = null,
)
