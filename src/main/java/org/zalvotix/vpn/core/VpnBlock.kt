/*
 * Turns a blocked VPN start into a message for the user, and decides whether an enable attempt
 * ended fast enough to count as refused by the system.
 */
package org.zalvotix.vpn.core

/**
 * Reading what Android tells us when another VPN is on and we try to connect. Android lets only
 * one VPN run at a time; we can only warn the user and point them to where the other VPN is
 * switched off.
 */
object VpnBlock {
    /** What to show the user: "<app> is on (Android allows one at a time). If it's set to
     *  Always-on, Android won't let <me> start. Turn it off in VPN settings, then try again." */
    fun notice(app: String?, me: String = "ZalvoTix"): String {
        // A null, empty or blank app name falls back to the generic "Another VPN app".
        val other = app?.trim()?.takeIf { it.isNotEmpty() } ?: "Another VPN app"
        return "$other is on (Android allows one at a time). If it's set to Always-on, Android " +
            "won't let $me start. Turn it off in VPN settings, then try again."
    }

    /** True when an enable ended within [QUICK_MS] (non-negative elapsed time): treated as
     *  refused by the system, so show [notice]. */
    fun refusedBySystem(elapsedMs: Long): Boolean = elapsedMs in 0 until QUICK_MS

    /**
     * The quick window is one second: 999 ms counts as refused, while 1000 ms or a negative value
     * does not.
     */
    const val QUICK_MS: Long = 1000
}
