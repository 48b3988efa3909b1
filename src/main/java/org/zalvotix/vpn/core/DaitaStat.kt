package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/** DAITA's counters as the engine reports them. */
@Serializable
data class DaitaStat(val decoyPackets: Long = 0, val delayed: Long = 0)
