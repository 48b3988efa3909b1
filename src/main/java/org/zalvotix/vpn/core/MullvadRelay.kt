package org.zalvotix.vpn.core

/** A single Mullvad relay with its address and key. */
class MullvadRelay(
	val hostname: String,
	val country: String,
	val city: String,
	val ip: String,
	val publicKey: String,
	val owned: Boolean,
)
