/*
 * Decrypts and authenticates NaCl boxes. open turns the caller's private key and the sender's
 * ephemeral public key into a shared secret through Crypto, hashes it with hsalsa20 into a box
 * key, and passes that key to secretboxOpen. secretboxOpen derives a per-nonce subkey with
 * hsalsa20 and takes the first Salsa20 block as the Poly1305 key. It checks the tag over the
 * ciphertext, and only then XORs in the rest of the keystream. Apart from the constant SIGMA, all
 * state lives in locals, so calls share nothing.
 */
package org.zalvotix.vpn.core

import org.zalvotix.admin.platform.Crypto

/**
 * Pure-Kotlin NaCl `crypto_box_open` (curve25519xsalsa20poly1305). The X25519 key agreement is
 * delegated to [Crypto]; HSalsa20, XSalsa20 and Poly1305 are implemented here.
 */
object NaclBox {

    /** HSalsa20 core: derives a 32-byte key from a 32-byte [key] and a 16-byte input [n16]. */
    fun hsalsa20(key: ByteArray, n16: ByteArray): ByteArray {
        // Reads only the first 32 bytes of key and 16 of n16; shorter arrays make le32 throw.
        val x = salsaState(key, n16)
        rounds(x)
        val out = ByteArray(32)
        // Unlike salsa20Block, the input state is not added back. The output is the diagonal words
        // 0, 5, 10, 15 followed by the input-position words 6 to 9.
        val idx = intArrayOf(0, 5, 10, 15, 6, 7, 8, 9)
        for (i in idx.indices) put32(out, i * 4, x[idx[i]])
        return out
    }

    /**
     * Open a crypto_box. The box key is HSalsa20(x25519(ownPriv, epk), zeros16). Returns null on
     * wrong key sizes, key agreement failure or MAC failure.
     */
    fun open(box: ByteArray, nonce: ByteArray, epk: ByteArray, ownPriv: ByteArray, crypto: Crypto): ByteArray? {
        if (epk.size != 32 || ownPriv.size != 32) return null
        // Any exception from the key agreement becomes null, so callers handle a single failure
        // signal.
        val dh = try {
            crypto.x25519Shared(ownPriv, epk)
        } catch (e: Exception) {
            return null
        }
        // The all-zero 16-byte input turns the raw shared secret into the box key, which is then
        // used exactly like a secretbox key.
        return secretboxOpen(box, nonce, hsalsa20(dh, ByteArray(16)))
    }

    // ── XSalsa20 + Poly1305 (secretbox) ─────────────────────────────────────────────
    fun secretboxOpen(box: ByteArray, nonce: ByteArray, key: ByteArray): ByteArray? {
        // A box is a 16-byte tag followed by ciphertext, so a box of exactly 16 bytes is accepted
        // and yields an empty plaintext.
        if (box.size < 16 || nonce.size != 24 || key.size != 32) return null
        // The first 16 nonce bytes select the subkey and the last 8 become the Salsa20 nonce; this
        // is how the 24-byte nonce is extended.
        val subkey = hsalsa20(key, nonce.copyOfRange(0, 16))
        val n8 = nonce.copyOfRange(16, 24)
        val first = salsa20Block(subkey, n8, 0L)          // 64 bytes; first 32 = poly1305 r/s
        val tag = box.copyOfRange(0, 16)
        val ctext = box.copyOfRange(16, box.size)
        // The tag covers the ciphertext only, keyed by bytes 0..31 of keystream block 0.
        val calc = poly1305(first.copyOfRange(0, 32), ctext)
        var diff = 0
        // All 16 byte differences are ORed into diff before any decision, so there is no early
        // exit at the first mismatch.
        for (i in 0 until 16) diff = diff or (calc[i].toInt() xor tag[i].toInt())
        // Because the tag is checked before decryption, a box that fails the check never yields
        // plaintext.
        if (diff != 0) return null
        // decrypt: counter starts at 1; first 32 bytes of stream already consumed as the key.
        val pt = ByteArray(ctext.size)
        var pos = 0
        var block = first
        var counter = 1L
        var off = 32
        while (pos < ctext.size) {
            // Example: a 40-byte ciphertext XORs its first 32 bytes with bytes 32..63 of block 0.
            // Then off reaches 64, and bytes 32..39 use bytes 0..7 of block 1.
            if (off == 64) {
                block = salsa20Block(subkey, n8, counter++)
                off = 0
            }
            pt[pos] = (ctext[pos].toInt() xor block[off].toInt()).toByte()
            pos++; off++
        }
        return pt
    }

    // ── Poly1305 (donna 26-bit limbs) ───────────────────────────────────────────────
    fun poly1305(key: ByteArray, m: ByteArray): ByteArray {
        fun load(i: Int) = (key[i].toLong() and 0xff) or ((key[i + 1].toLong() and 0xff) shl 8) or
            ((key[i + 2].toLong() and 0xff) shl 16) or ((key[i + 3].toLong() and 0xff) shl 24)
        // Loads at byte offsets 0, 3, 6, 9, 12, shifted right by 0, 2, 4, 6, 8 bits, put limb i at
        // bit 26*i; for example, limb 1 starts at bit 26, which is byte 3, bit 2.
        val t0 = load(0); val t1 = load(3); val t2 = load(6); val t3 = load(9); val t4 = load(12)
        val r0 = t0 and 0x3ffffffL
        // Each mask cuts a 26-bit limb and applies the Poly1305 clamping of r at the same time.
        val r1 = ((t1 ushr 2) and 0x3ffff03L)
        val r2 = ((t2 ushr 4) and 0x3ffc0ffL)
        val r3 = ((t3 ushr 6) and 0x3f03fffL)
        val r4 = ((t4 ushr 8) and 0x00fffffL)
        // Multiplying by 5 folds terms above 2^130 back down, since 2^130 is congruent to 5 modulo
        // 2^130-5.
        val s1 = r1 * 5; val s2 = r2 * 5; val s3 = r3 * 5; val s4 = r4 * 5

        var h0 = 0L; var h1 = 0L; var h2 = 0L; var h3 = 0L; var h4 = 0L
        fun block(m16: ByteArray, hibit: Long) {
            fun ld(i: Int) = (m16[i].toLong() and 0xff) or ((m16[i + 1].toLong() and 0xff) shl 8) or
                ((m16[i + 2].toLong() and 0xff) shl 16) or ((m16[i + 3].toLong() and 0xff) shl 24)
            h0 += ld(0) and 0x3ffffffL
            h1 += (ld(3) ushr 2) and 0x3ffffffL
            h2 += (ld(6) ushr 4) and 0x3ffffffL
            h3 += (ld(9) ushr 6) and 0x3ffffffL
            h4 += (ld(12) ushr 8) or (hibit shl 24)
            // Limbs stay near 26 bits and the s values stay below 2^29, so each sum of five
            // products fits well within a signed Long.
            val d0 = h0 * r0 + h1 * s4 + h2 * s3 + h3 * s2 + h4 * s1
            val d1 = h0 * r1 + h1 * r0 + h2 * s4 + h3 * s3 + h4 * s2
            val d2 = h0 * r2 + h1 * r1 + h2 * r0 + h3 * s4 + h4 * s3
            val d3 = h0 * r3 + h1 * r2 + h2 * r1 + h3 * r0 + h4 * s4
            val d4 = h0 * r4 + h1 * r3 + h2 * r2 + h3 * r1 + h4 * r0
            var c: Long
            // The carry out of h4 re-enters h0 multiplied by 5, and h0's overflow then moves into
            // h1. h1 can stay slightly above 26 bits until the next block or the final carry.
            c = d0 ushr 26; h0 = d0 and 0x3ffffffL
            val e1 = d1 + c; c = e1 ushr 26; h1 = e1 and 0x3ffffffL
            val e2 = d2 + c; c = e2 ushr 26; h2 = e2 and 0x3ffffffL
            val e3 = d3 + c; c = e3 ushr 26; h3 = e3 and 0x3ffffffL
            val e4 = d4 + c; c = e4 ushr 26; h4 = e4 and 0x3ffffffL
            h0 += c * 5; c = h0 ushr 26; h0 = h0 and 0x3ffffffL
            h1 += c
        }

        var i = 0
        while (i < m.size) {
            val n = minOf(16, m.size - i)
            val buf = ByteArray(17)
            m.copyInto(buf, 0, i, i + n)
            // A full block gets the 2^128 bit through buf[16]. A shorter final block gets a 0x01
            // byte right after its data and no high bit. An empty message runs no blocks, so the
            // tag is just the pad.
            if (n == 16) buf[16] = 1 else buf[n] = 1
            block(buf, buf[16].toLong() and 0xff)   // full blocks carry the 2^128 bit in buf[16]
            i += n
        }
        // final carry propagation + freeze
        var hh0 = h0; var hh1 = h1; var hh2 = h2; var hh3 = h3; var hh4 = h4
        hh1 += (hh0 ushr 26); hh0 = hh0 and 0x3ffffffL
        hh2 += (hh1 ushr 26); hh1 = hh1 and 0x3ffffffL
        hh3 += (hh2 ushr 26); hh2 = hh2 and 0x3ffffffL
        hh4 += (hh3 ushr 26); hh3 = hh3 and 0x3ffffffL
        hh0 += (hh4 ushr 26) * 5; hh4 = hh4 and 0x3ffffffL
        hh1 += (hh0 ushr 26); hh0 = hh0 and 0x3ffffffL
        // g = h + 5 ; select
        var g0 = hh0 + 5; var g1 = hh1 + (g0 ushr 26); g0 = g0 and 0x3ffffffL
        var g2 = hh2 + (g1 ushr 26); g1 = g1 and 0x3ffffffL
        var g3 = hh3 + (g2 ushr 26); g2 = g2 and 0x3ffffffL
        var g4 = hh4 + (g3 ushr 26) - (1L shl 26); g3 = g3 and 0x3ffffffL
        val mask = (g4 ushr 63) - 1            // all 1s if g4>=0 (h>=p)
        // The choice between h and g is made with masks rather than a branch.
        g0 = g0 and mask; g1 = g1 and mask; g2 = g2 and mask; g3 = g3 and mask; g4 = g4 and mask
        val invMask = mask.inv()
        hh0 = (hh0 and invMask) or g0
        hh1 = (hh1 and invMask) or g1
        hh2 = (hh2 and invMask) or g2
        hh3 = (hh3 and invMask) or g3
        hh4 = (hh4 and invMask) or g4
        // h += pad (last 16 bytes of key), serialize
        val out = ByteArray(16)
        // Repacks the 130-bit value into four 32-bit words, dropping bits at and above 2^128.
        var f0 = (hh0 or (hh1 shl 26)) and 0xffffffffL
        var f1 = ((hh1 ushr 6) or (hh2 shl 20)) and 0xffffffffL
        var f2 = ((hh2 ushr 12) or (hh3 shl 14)) and 0xffffffffL
        var f3 = ((hh3 ushr 18) or (hh4 shl 8)) and 0xffffffffL
        f0 += (key[16].toLong() and 0xff) or ((key[17].toLong() and 0xff) shl 8) or ((key[18].toLong() and 0xff) shl 16) or ((key[19].toLong() and 0xff) shl 24)
        f1 += (key[20].toLong() and 0xff) or ((key[21].toLong() and 0xff) shl 8) or ((key[22].toLong() and 0xff) shl 16) or ((key[23].toLong() and 0xff) shl 24)
        // Each carry moves into the next word, and the carry out of f3 is discarded, so the result
        // is taken modulo 2^128.
        f1 += f0 ushr 32; f0 = f0 and 0xffffffffL
        f2 += (key[24].toLong() and 0xff) or ((key[25].toLong() and 0xff) shl 8) or ((key[26].toLong() and 0xff) shl 16) or ((key[27].toLong() and 0xff) shl 24)
        f2 += f1 ushr 32; f1 = f1 and 0xffffffffL
        f3 += (key[28].toLong() and 0xff) or ((key[29].toLong() and 0xff) shl 8) or ((key[30].toLong() and 0xff) shl 16) or ((key[31].toLong() and 0xff) shl 24)
        f3 += f2 ushr 32; f2 = f2 and 0xffffffffL
        fun st(off: Int, v: Long) { out[off] = (v and 0xff).toByte(); out[off + 1] = ((v ushr 8) and 0xff).toByte(); out[off + 2] = ((v ushr 16) and 0xff).toByte(); out[off + 3] = ((v ushr 24) and 0xff).toByte() }
        st(0, f0 and 0xffffffffL); st(4, f1 and 0xffffffffL); st(8, f2 and 0xffffffffL); st(12, f3 and 0xffffffffL)
        return out
    }

    // ── Salsa20 core ────────────────────────────────────────────────────────────────
    private val SIGMA = "expand 32-byte k".encodeToByteArray()

    private fun le32(b: ByteArray, o: Int): Int =
        (b[o].toInt() and 0xff) or ((b[o + 1].toInt() and 0xff) shl 8) or
            ((b[o + 2].toInt() and 0xff) shl 16) or ((b[o + 3].toInt() and 0xff) shl 24)

    /**
     * Little-endian store; toByte keeps the low 8 bits of each shift.
     */
    private fun put32(b: ByteArray, o: Int, v: Int) {
        b[o] = v.toByte(); b[o + 1] = (v ushr 8).toByte(); b[o + 2] = (v ushr 16).toByte(); b[o + 3] = (v ushr 24).toByte()
    }

    private fun rotl(v: Int, c: Int) = (v shl c) or (v ushr (32 - c))

    /**
     * Int additions wrap modulo 2^32. Each step reads the word updated just before it, so the a,
     * b, c, d order matters.
     */
    private fun quarterRound(x: IntArray, a: Int, b: Int, c: Int, d: Int) {
        x[b] = x[b] xor rotl(x[a] + x[d], 7)
        x[c] = x[c] xor rotl(x[b] + x[a], 9)
        x[d] = x[d] xor rotl(x[c] + x[b], 13)
        x[a] = x[a] xor rotl(x[d] + x[c], 18)
    }

    private fun rounds(x: IntArray) {
        // Ten double rounds make the 20 Salsa20 rounds, each a column round followed by a row
        // round.
        repeat(10) {
            quarterRound(x, 0, 4, 8, 12); quarterRound(x, 5, 9, 13, 1); quarterRound(x, 10, 14, 2, 6); quarterRound(x, 15, 3, 7, 11)
            quarterRound(x, 0, 1, 2, 3); quarterRound(x, 5, 6, 7, 4); quarterRound(x, 10, 11, 8, 9); quarterRound(x, 15, 12, 13, 14)
        }
    }

    /**
     * Places the constants on the diagonal (words 0, 5, 10, 15), the key in words 1-4 and 11-14,
     * and the 16-byte input in words 6-9.
     */
    private fun salsaState(key: ByteArray, n16: ByteArray): IntArray = intArrayOf(
        le32(SIGMA, 0), le32(key, 0), le32(key, 4), le32(key, 8),
        le32(key, 12), le32(SIGMA, 4), le32(n16, 0), le32(n16, 4),
        le32(n16, 8), le32(n16, 12), le32(SIGMA, 8), le32(key, 16),
        le32(key, 20), le32(key, 24), le32(key, 28), le32(SIGMA, 12),
    )

    private fun salsa20Block(key: ByteArray, n8: ByteArray, counter: Long): ByteArray {
        // 8-byte nonce + 8-byte block counter
        val nonce16 = ByteArray(16)
        n8.copyInto(nonce16, 0, 0, 8)
        // The counter is stored little-endian in words 8 and 9, low half first.
        put32(nonce16, 8, counter.toInt())
        put32(nonce16, 12, (counter ushr 32).toInt())
        val x = salsaState(key, nonce16)
        val initial = x.copyOf()
        rounds(x)
        val out = ByteArray(64)
        // Adding the initial state back is what separates a Salsa20 block from the raw rounds that
        // hsalsa20 returns.
        for (i in 0 until 16) put32(out, i * 4, x[i] + initial[i])
        return out
    }
}
