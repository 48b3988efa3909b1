package org.zalvotix.vpn.core

/** Measures relays: hostname → round-trip time in ms, for the relays that answered. */
fun interface MvProbe {
    fun rtts(relays: List<MvRelay>): Map<String, Long>
}
