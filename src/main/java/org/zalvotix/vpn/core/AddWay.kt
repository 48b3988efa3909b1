package org.zalvotix.vpn.core

/** How a chosen network gets its configuration. */
enum class AddWay { MULLVAD, ZALVOTIX, BACKUP_SERVER, WIREGUARD_FILE, QR }
