package org.zalvotix.vpn.core

/** Mullvad's relay list: the relays plus the list-wide gateway and port ranges. */
class MvRelayList(
    val relays: List<MvRelay>,
    val gateway4: String,
    val ipv6Gateway: String?,
    val portRanges: List<IntRange>,
    val ssPorts: List<IntRange>,
) {
    /** The WireGuard port: 51820 when the ranges offer it (or give none), else the first offered. */
    val port: Int
        get() = portRanges.filter { it.first <= it.last }.let { r ->
            if (r.isEmpty() || r.any { 51820 in it }) 51820 else r.first().first
        }
}
