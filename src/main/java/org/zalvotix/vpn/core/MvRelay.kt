package org.zalvotix.vpn.core

/** One active Mullvad WireGuard relay from the relay list. `country` is the readable name. */
class MvRelay(
    val hostname: String,
    val countryCode: String,
    val country: String,
    val city: String,
    val ip: String,
    val publicKey: String,
    val owned: Boolean,
    val daita: Boolean,
    /** Extra IPv4 addresses the relay takes Shadowsocks on. */
    val ssAddrs: List<String> = emptyList(),
)
