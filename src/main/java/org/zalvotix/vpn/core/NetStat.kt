package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/** One network's state as the engine reports it; times in seconds, traffic in bytes. */
@Serializable
data class NetStat(
    val id: String,
    val connecting: Boolean = false,
    val error: String? = null,
    val handshake: Long = 0,
    val since: Long = 0,
    val rx: Long = 0,
    val tx: Long = 0,
    val features: List<String> = emptyList(),
    val daita: DaitaStat? = null,
    val peers: List<PeerStat> = emptyList(),
)

/** One peer of a running network, as the engine reports it. */
@Serializable
data class PeerStat(val endpoint: String? = null)
