package org.zalvotix.vpn.core

/** The transport link's type and, where known, its SSID. */
class LinkEnv(
    val type: LinkType?,
    val ssid: String? = null,
)
