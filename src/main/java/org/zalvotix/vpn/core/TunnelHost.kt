/*
 * Everything the core asks of its surroundings: caller packages, signing certificates, labels,
 * time, tokens, change notices and the ranges already in use.
 */
package org.zalvotix.vpn.core

/**
 * What the core needs from the app around it.
 */
interface TunnelHost {
    fun packagesOf(uid: Int): List<String>
    fun certsOf(pkg: String): Set<String>
    fun labelOf(pkg: String): String
    fun now(): Long

    /** A fresh identifier for the question people must answer. */
    fun token(): String

    /** The stored tunnels changed. */
    fun changed()

    /**
     * Defaults to true, letting approved tunnels reconnect unless a host overrides it.
     */
    fun autoReconnect(): Boolean = true

    fun quiet(text: String) {}

    /** Whether the package is ZalvoTix itself. No by default. */
    fun isZalvoTix(pkg: String): Boolean = false

    /** The networks the VPN itself already uses. */
    fun ownRanges(): List<UsedRange>
}
