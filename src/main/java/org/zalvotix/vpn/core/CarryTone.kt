package org.zalvotix.vpn.core

/** The colour of a row's line, named by what it means rather than how it is painted. */
internal enum class CarryTone { GOOD, AMBER, OFF, PLAIN }
