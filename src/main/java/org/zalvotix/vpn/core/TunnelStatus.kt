/*
 * Turns one tunnel plus its engine stat into the off, connecting or connected state that an
 * outside app reads. The checks run in order: VPN not allowed, no stat, engine error, then
 * handshake age.
 */
package org.zalvotix.vpn.core

/**
 * What a tunnel is doing, shaped for an outside app to read.
 *
 * Pure: built from our own stat plus a flag. `state` is one of
 * [CONNECTED], [CONNECTING], [OFF]; the rest is detail.
 */
class TunnelStatus(
    val id: String,
    val state: String,
    val lastHandshake: Long,
    val rx: Long,
    val tx: Long,
    val error: String?,
) {
    companion object {
        const val CONNECTED = "connected"
        const val CONNECTING = "connecting"
        const val OFF = "off"

        fun of(t: ExternalTunnel, stat: NetStat?, nowSec: Long, vpnAllowed: Boolean): TunnelStatus {
            if (!vpnAllowed) return TunnelStatus(t.id, OFF, 0, 0, 0, "vpn_not_allowed")
            if (stat == null) return TunnelStatus(t.id, OFF, 0, 0, 0, null)
            // An engine error makes the tunnel off but keeps the last handshake and counters.
            if (!stat.error.isNullOrBlank()) {
                return TunnelStatus(t.id, OFF, stat.handshake, stat.rx, stat.tx, stat.error)
            }

            // With nowSec 1000, a handshake at 900 is 100 seconds old and connected, one at 800 is
            // 200 seconds old and connecting, and 0 is never connected.
            val connected = stat.handshake > 0 && (nowSec - stat.handshake) < 180
            return TunnelStatus(
                id = t.id,
                state = if (connected) CONNECTED else CONNECTING,
                lastHandshake = stat.handshake,
                rx = stat.rx, tx = stat.tx, error = null,
            )
        }
    }
}
