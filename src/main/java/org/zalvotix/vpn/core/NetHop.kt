package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/** An entry relay in front of the exit: its WireGuard key and host:port. */
@Serializable
data class NetHop(val publicKey: String, val endpoint: String)
