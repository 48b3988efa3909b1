package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/** A relay remembered in the options (e.g. the multihop entry), with the port to reach it on. */
@Serializable
data class MvPicked(
    val hostname: String,
    val countryCode: String,
    val country: String,
    val city: String,
    val publicKey: String,
    val ip: String,
    val port: Int,
)
