/*
 * An IPv4 or IPv6 prefix read from CIDR text. parse gives null for text that is not an address,
 * a bare address stands for its host prefix (/32 or /128), and host bits are cleared so that
 * "10.1.2.3/8" reads as 10.0.0.0/8. toString writes the short form (v6 with "::").
 */
package org.zalvotix.vpn.core

import java.net.InetAddress

/** A network prefix: the network address bytes and the prefix length. */
class Prefix private constructor(val bytes: ByteArray, val bits: Int) {
    val v6: Boolean get() = bytes.size == 16

    /** Whether every address of [other] lies in this prefix. */
    fun contains(other: Prefix): Boolean =
        other.v6 == v6 && other.bits >= bits && sameLead(other, bits)

    /** Whether the two prefixes share any address. */
    fun overlaps(other: Prefix): Boolean =
        other.v6 == v6 && sameLead(other, minOf(bits, other.bits))

    private fun sameLead(other: Prefix, n: Int): Boolean {
        for (i in 0 until n) if (bit(i) != other.bit(i)) return false
        return true
    }

    private fun bit(i: Int): Int = (bytes[i / 8].toInt() shr (7 - i % 8)) and 1

    /** The two halves of this prefix, one bit longer. */
    private fun halves(): List<Prefix> {
        val high = bytes.copyOf()
        high[bits / 8] = (high[bits / 8].toInt() or (0x80 shr (bits % 8))).toByte()
        return listOf(Prefix(bytes, bits + 1), Prefix(high, bits + 1))
    }

    override fun equals(other: Any?): Boolean =
        other is Prefix && other.bits == bits && other.bytes.contentEquals(bytes)

    override fun hashCode(): Int = bytes.contentHashCode() * 31 + bits

    override fun toString(): String = "${address()}/$bits"

    private fun address(): String {
        if (!v6) return bytes.joinToString(".") { (it.toInt() and 0xff).toString() }
        val groups = (0 until 8).map { ((bytes[2 * it].toInt() and 0xff) shl 8) or (bytes[2 * it + 1].toInt() and 0xff) }
        // The longest run of two or more zero groups becomes "::".
        var start = -1; var len = 0
        var i = 0
        while (i < 8) {
            if (groups[i] != 0) { i++; continue }
            var j = i
            while (j < 8 && groups[j] == 0) j++
            if (j - i > len && j - i >= 2) { start = i; len = j - i }
            i = j
        }
        val hex = groups.map { Integer.toHexString(it) }
        if (start < 0) return hex.joinToString(":")
        return hex.subList(0, start).joinToString(":") + "::" + hex.subList(start + len, 8).joinToString(":")
    }

    companion object {
        private val V4 = Regex("(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])(\\.(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])){3}")
        private val V6 = Regex("[0-9A-Fa-f:.]{2,45}")

        /** Private and link-local IPv4 ranges. */
        val LOCAL4: List<Prefix> = listOf("10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "169.254.0.0/16").map { parse(it)!! }

        /** Unique-local and link-local IPv6 ranges. */
        val LOCAL6: List<Prefix> = listOf("fc00::/7", "fe80::/10").map { parse(it)!! }

        fun parse(s: String): Prefix? {
            val t = s.trim()
            val ip = t.substringBefore('/')
            val raw = when {
                V4.matches(ip) -> ip.split('.').map { it.toInt().toByte() }.toByteArray()
                ':' in ip && V6.matches(ip) ->
                    // Only literal text reaches here, so no name lookup happens.
                    runCatching { InetAddress.getByName(ip).address }.getOrNull()?.takeIf { it.size == 16 } ?: return null
                else -> return null
            }
            val max = raw.size * 8
            val bits = if ('/' in t) t.substringAfter('/').takeIf { it.matches(Regex("[0-9]{1,3}")) }?.toInt() ?: return null else max
            if (bits > max) return null
            for (i in raw.indices) {
                val keep = (bits - i * 8).coerceIn(0, 8)
                raw[i] = (raw[i].toInt() and (0xff00 shr keep)).toByte()
            }
            return Prefix(raw, bits)
        }

        /** What is left of [from] once every prefix in [minus] is taken out, as whole prefixes. */
        fun subtract(from: List<Prefix>, minus: List<Prefix>): List<Prefix> = from.flatMap { cut(it, minus) }

        private fun cut(p: Prefix, minus: List<Prefix>): List<Prefix> = when {
            minus.any { it.contains(p) } -> emptyList()
            minus.none { it.overlaps(p) } -> listOf(p)
            else -> p.halves().flatMap { cut(it, minus) }
        }
    }
}
