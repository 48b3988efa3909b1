package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/** The resolver a network brings, and the domains it answers for. */
@Serializable
data class NetDnsSpec(
    val servers: List<String>,
    val searchDomains: List<String> = emptyList(),
    val fullTunnel: Boolean = false,
)
