/*
 * Models an IPv4 block as an inclusive range of 32-bit values held in Longs and parsed from dotted
 * text, so that two blocks can be tested for overlap.
 */
package org.zalvotix.vpn.core

/** A CIDR block as a base address and a prefix. Enough to test two blocks for overlap. */
internal class Cidr(val base: Long, val bits: Int) {
    /**
     * A Long keeps /0 in range, since 1 shl 32 is 4294967296 addresses.
     */
    val size: Long get() = 1L shl (32 - bits)
    val last: Long get() = base + size - 1L

    /**
     * Two closed ranges overlap when each one starts no later than the other ends.
     */
    fun overlaps(o: Cidr): Boolean = base <= o.last && o.base <= last

    companion object {
        /** Parses `a.b.c.d/n`, /32 when no prefix is given, with the host bits cleared; null when malformed. */
        fun parse(s: String): Cidr? {
            val address = s.trim().substringBefore('/')
            val bits = s.substringAfter('/', "32").trim().toIntOrNull() ?: return null
            // The return null inside map exits parse itself, because map is inline.
            val octets = address.split('.').map { it.toIntOrNull() ?: return null }
            if (octets.size != 4 || octets.any { it < 0 || it > 255 } || bits !in 0..32) return null
            val value = (octets[0].toLong() shl 24) or (octets[1].toLong() shl 16) or (octets[2].toLong() shl 8) or octets[3].toLong()
            val mask = if (bits == 0) 0L else ((0xFFFFFFFFL shl (32 - bits)) and 0xFFFFFFFFL)
            return Cidr(value and mask, bits)
        }
    }

    override fun toString(): String {
        val value = base
        val address = "${(value shr 24) and 255}.${(value shr 16) and 255}.${(value shr 8) and 255}.${value and 255}"
        return "$address/$bits"
    }
}
