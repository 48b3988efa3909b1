package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/** One of your own networks: an imported config with its id, display name and state. */
@Serializable data class OwnNet(
    val id: String,
    val name: String,
    val conf: String,
    val enabled: Boolean = true,
    val mullvad: MullvadLink? = null,   // set when the network is linked to Mullvad
)
