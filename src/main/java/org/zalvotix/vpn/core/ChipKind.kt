package org.zalvotix.vpn.core

/** The kinds of chip shown on a network's row. */
internal enum class ChipKind { STATE, WAITING, UP, TRAFFIC }
