package org.zalvotix.vpn.core

/** what we read about one usable underlying network. */
class LinkSeen(
    val type: LinkType,
    val ssid: String?,
    val validated: Boolean,
)
