package org.zalvotix.vpn.core

/** One device: its name, its peers on servers and an optional Mullvad peer. */
data class VpnDevice(
    val name: String,
    val deviceId: String? = null,
    val peers: List<DevicePeer> = emptyList(),
    val mullvad: MullvadPeer? = null,
)
