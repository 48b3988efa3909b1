package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable
import org.zalvotix.admin.vpn.WhereReply

/**
 * Application answer. [permission] flag: the caller lacks consent.
 */
@Serializable
public data class ControlReply(
    val ok: Boolean = false,
    val error: String? = null,
    val nets: List<NetStat> = emptyList(),
    val blockedBy: String? = null,
    val otherFullTunnel: String? = null,
    val resolver: Boolean = true,
    val permission: Boolean = false,
    val version: String? = null,
    val allowToken: String? = null,
    val where: WhereReply? = null,
    val v: Int = 1,
)
