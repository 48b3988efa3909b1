/*
 * Serializable rule; on defaults to every LinkType constant's name, and wifiNever to empty.
 */
package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

@Serializable
data class NetRule(
    val on: List<String> = LinkType.values().map { it.name },
    val wifiNever: List<String> = emptyList(),
)
