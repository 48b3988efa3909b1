package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/** The ZalvoTix app's answer: its servers, or the network it added. */
@Serializable
data class LinkReply(
    val ok: Boolean,
    val error: String? = null,
    val servers: List<LinkServer> = emptyList(),
    val locked: Boolean = false,
    val net: NetSpec? = null,
    val title: String? = null,
    val pending: Boolean = false,
)
