package org.zalvotix.vpn.core

/** The Mullvad peer section of a config: the relay's key and endpoint, the device's addresses. */
class MullvadPeer(
    val publicKey: String,
    val endpoint: String,
    val address4: String,
    val address6: String?,
    /** "hostname (city, country)". */
    val relay: String,
    val dns: String? = null,
)
