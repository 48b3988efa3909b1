/*
 * Picks the poll cadence (3 s interactive, 60 s idle) and lets a caller subscribe once its tunnel
 * list is known, even if empty.
 */
package org.zalvotix.vpn.core

// Polling intervals; foreground is the only thing that changes the cadence.
object TunnelPolling {
    const val INTERACTIVE_MS = 3_000L
    const val IDLE_MS = 60_000L
    fun intervalMs(interactive: Boolean): Long = if (interactive) INTERACTIVE_MS else IDLE_MS
    // subscribing is allowed only when the caller's tunnel list is known
    fun maySubscribe(mine: List<ExternalTunnel>?): Boolean = mine != null
}
