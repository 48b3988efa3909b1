package org.zalvotix.vpn.core

/** The mark a network shows beside its name. */
enum class NetLogo { ZALVOTIX, MULLVAD, WIREGUARD, APP, BACKUP }
