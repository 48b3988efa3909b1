package org.zalvotix.vpn.core

/** One row: what it is, one plain line under it, and which way it means. */
class AddEntry(val way: AddWay, val title: String, val line: String, val logo: NetLogo?, val enabled: Boolean = true)
