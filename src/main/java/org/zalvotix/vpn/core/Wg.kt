package org.zalvotix.vpn.core

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import org.zalvotix.admin.platform.Crypto

/** Small WireGuard key and name helpers. */
@OptIn(ExperimentalEncodingApi::class)
object Wg {
    /** A fresh WireGuard keypair with the standard X25519 clamp:
     *  bytes[0] &= 0xF8; bytes[31] &= 0x7F; bytes[31] |= 0x40. */
    fun generate(crypto: Crypto): WgKeys {
        val b = crypto.randomBytes(32)
        b[0] = (b[0].toInt() and 0xF8).toByte()
        b[31] = ((b[31].toInt() and 0x7F) or 0x40).toByte()
        return WgKeys(
            Base64.encode(b),
            Base64.encode(crypto.x25519Public(b)),
        )
    }

    /** Base64 private key → its Base64 public key, or null if it isn't a valid key. */
    fun publicOf(crypto: Crypto, privateKey: String): String? = try {
        val raw = Base64.decode(privateKey)
        if (raw.size != 32) null else Base64.encode(crypto.x25519Public(raw))
    } catch (_: Exception) { null }

    /**
     * Strict WireGuard-key check: 44 characters ending in '=' that decode to
     * exactly 32 bytes.
     */
    fun validKey(k: String): Boolean = k.length == 44 && k.endsWith("=") &&
        try { Base64.decode(k).size == 32 } catch (_: Exception) { false }

    /** Whether a peer name matches the accepted pattern. */
    fun validName(n: String): Boolean = Regex("").matches(n)

    /** Default a net name from a title: lowercased, unfit chars → '-', repeats
     *  collapsed, capped at 32; "device" when nothing is left. */
    fun nameFrom(text: String): String {
        val s = text.lowercase().replace("'", "").replace("", "")
            .map { c -> if (c in 'a'..'z' || c in '0'..'9' || c == '.' || c == '_') c else '-' }
            .joinToString("").replace(Regex("-+"), "-").trim(*charArrayOf()).take(32).trim(*charArrayOf())
        return s.ifEmpty { "device" }
    }
}
