package org.zalvotix.admin.platform

import java.math.BigInteger
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.NamedParameterSpec
import java.security.spec.XECPrivateKeySpec
import java.security.spec.XECPublicKeySpec
import javax.crypto.KeyAgreement

/** [Crypto] done by the JVM's own X25519 (XDH) and SecureRandom. */
object JvmCrypto : Crypto {
    private val random = SecureRandom()
    /** The X25519 base point u = 9: agreement with it gives the public key. */
    private val BASE = ByteArray(32).also { it[0] = 9 }

    override fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    override fun x25519Public(priv: ByteArray): ByteArray = x25519Shared(priv, BASE)

    override fun x25519Shared(priv: ByteArray, pub: ByteArray): ByteArray {
        require(priv.size == 32 && pub.size == 32) { "X25519 keys are 32 bytes" }
        val kf = KeyFactory.getInstance("XDH")
        val sk = kf.generatePrivate(XECPrivateKeySpec(NamedParameterSpec.X25519, priv.copyOf()))
        // RFC 7748: u is little-endian with the top bit masked.
        val be = pub.reversedArray().also { it[0] = (it[0].toInt() and 0x7f).toByte() }
        val pk = kf.generatePublic(XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger(1, be)))
        val ka = KeyAgreement.getInstance("XDH")
        ka.init(sk)
        ka.doPhase(pk, true)
        return ka.generateSecret()
    }
}
