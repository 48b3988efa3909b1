package org.zalvotix.vpn.core

/**
 * Formats how long a connection has been up.
 */
object VpnUptime {
    /** Decompose seconds into at most the two largest units. */
    fun words(secs: Long): String {
        val s = secs.coerceAtLeast(0)
        val d = s / 86400
        val h = s % 86400 / 3600
        val m = s % 3600 / 60
        return when {
            d > 0 -> "${d}" + "" + "${h}" + ""
            h > 0 -> "${h}" + "" + "${m}" + ""
            m > 0 -> "${m}" + ""
            else -> "${s}" + ""
        }
    }

    fun connectedFor(secs: Long): String = words(secs)
}
