package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/** What a server says its network carries. */
@Serializable
data class NetCarries(
    val all: Boolean = false,
    val known: Boolean = false,
    val suffixes: List<String> = emptyList(),
    val names: List<String> = emptyList(),
    val network: List<String> = emptyList(),
    val own: List<String> = emptyList(),
)
