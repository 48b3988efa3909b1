package org.zalvotix.vpn.core

object NetFormat {
    /** A byte count in B, KB, MB or GB (1024 steps, one decimal above bytes). */
    fun bytes(n: Long): String {
        if (n < 1024) return "$n B"
        var v = n.toDouble()
        for (unit in listOf("KB", "MB", "GB")) {
            v /= 1024
            if (v < 1024 || unit == "GB") return String.format(java.util.Locale.ROOT, "%.1f %s", v, unit)
        }
        return "$n B"
    }
}
