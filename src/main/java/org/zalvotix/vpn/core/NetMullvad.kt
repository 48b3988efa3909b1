package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/** The engine's view of a Mullvad net's options: entry hop, quantum, DAITA, obfuscation. */
@Serializable
data class NetMullvad(
    val entry: NetHop? = null,
    val quantum: Boolean = false,
    val daita: Boolean = false,
    /** The one fixed obfuscation, or null. */
    val obfs: NetObfs? = null,
    /** Obfuscations to try in turn; empty when automatic is off. */
    val auto: List<NetObfs> = emptyList(),
)
