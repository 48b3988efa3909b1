package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/** The engine's answer to a request. */
@Serializable
data class EngineAnswer(
    val ok: Boolean,
    val error: String? = null,
    val nets: List<NetStat> = emptyList(),
    val otherFullTunnel: String? = null,
    val resolver: Boolean = true,
    val blockedBy: String? = null,
)
