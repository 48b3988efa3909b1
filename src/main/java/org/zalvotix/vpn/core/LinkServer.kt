package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/** A selectable server. */
@Serializable
data class LinkServer(
    val id: String,
    val name: String,    // human label
    val icon: String = "server",
    val onVpn: Boolean = false,
    val canAdd: Boolean = false,
    val serverId: String? = null,
)
