package org.zalvotix.vpn

/** Version string of the VPN module. */
const val VPN_VERSION = "0.3.22"
