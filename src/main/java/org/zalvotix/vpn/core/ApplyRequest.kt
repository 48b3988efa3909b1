package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

// The "apply" request: the nets to set up, upstream entries, per-net info and the "on" list.
@Serializable
data class ApplyRequest(
    val v: Int = 1,
    val nets: List<NetSpec> = emptyList(),
    val upstream: List<String> = emptyList(),
    val info: Map<String, NetInfo> = emptyMap(),
    val on: List<String> = emptyList(),
)
