package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/**
 * A Mullvad account share: the account number, the source device and the selected location,
 * with optional block list and connection options.
 */
@Serializable
data class MullvadLink(
    val account: String,
    val deviceId: String,
    val deviceName: String,
    val hostname: String,
    val countryCode: String,
    val country: String,
    val city: String,
    val fastest: Boolean = true,
    val block: List<String> = emptyList(),
    val opts: MullvadOpts = MullvadOpts(),
)
