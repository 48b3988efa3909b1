package org.zalvotix.admin.platform

/** The key operations the app needs; keys are raw 32-byte little-endian X25519 values. */
interface Crypto {
    fun randomBytes(n: Int): ByteArray

    /** The X25519 public key of a private scalar. */
    fun x25519Public(priv: ByteArray): ByteArray

    /** The X25519 shared secret of our private scalar and their public key. */
    fun x25519Shared(priv: ByteArray, pub: ByteArray): ByteArray
}
