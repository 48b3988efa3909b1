package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/** One obfuscation: kind ("shadowsocks" or "udp2tcp") and the host:port it points at. */
@Serializable
data class NetObfs(val kind: String, val endpoint: String)
