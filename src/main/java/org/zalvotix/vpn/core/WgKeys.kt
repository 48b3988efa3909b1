/*
 * Pairs a private key string with a public key string.
 */
package org.zalvotix.vpn.core

class WgKeys(
    val privateKey: String,
    val publicKey: String
)
