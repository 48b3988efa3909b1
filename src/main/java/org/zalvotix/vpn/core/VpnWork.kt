package org.zalvotix.vpn.core

/**
 * Engine-free decisions about handing over a session's published entries.
 */
object VpnWork {
    /** True when something was handed over, or when the ready list is
     *  neither blank nor an empty JSON array. */
    fun anyKept(readyJson: String?, handedOver: Int): Boolean {
        if (handedOver > 0) return true
        if (readyJson.isNullOrBlank() || readyJson.trim() == "[]") return false
        return true
    }

    /** A slot may be taken only when something is running. */
    fun mayTakeSlot(running: List<NetSpec>): Boolean = running.isNotEmpty()

    /** `opMode` 0 means allowed; an absent value (null) stays undecided. */
    fun allowedBy(opMode: Int?): Boolean? = opMode?.let { it == 0 }

    fun appName(pkg: String): String =
        if (pkg == VpnControl.VPN_PKG) "LibreVPN" else Brand.name
}
