package org.zalvotix.vpn.core

/** A freshly added Mullvad device: its config, link and name, grouped in one value. */
class MvAdded(
    val conf: String,
    val link: MullvadLink,
    val name: String
)
