/*
 * Holds the constants both ZalvoTix and the VPN app use on their control channel: package ids,
 * provider authority, actions, method names, reply keys and expected signing certificates. The
 * Brand-based values are getters with no stored field, so they read Brand on every access.
 */
package org.zalvotix.vpn.core

/**
 * Shared names for the control channel between ZalvoTix and the VPN app. Each side imports
 * these names instead of retyping them, so a key or action-string typo is a build error.
 */
object VpnControl {
    /**
     * A shared channel version. As a const it is inlined into callers at compile time.
     */
    const val VERSION = 1

    /** The package ids, taken from Brand. */
    val VPN_PKG: String get() = Brand.vpnPackage  // the tunnel app
    /**
     * This getter is computed on each access, so a change in Brand shows up here and in
     * ACTION_ALLOW_APP.
     */
    val LP_PKG: String get() = Brand.packageId    // the ZalvoTix package

    /** The provider authority, taken from Brand. */
    val AUTHORITY: String get() = Brand.data.vpnAuthority

    /** The allow action, taken from Brand. */
    val ACTION_ALLOW: String get() = Brand.data.vpnAllowAction

    /** The allow-app action: the VPN package id plus ".ALLOW_APP". */
    val ACTION_ALLOW_APP: String get() = VPN_PKG + ".ALLOW_APP"

    /** Method names both sides compile against. */
    const val M_APPLY = "apply"
    /**
     * Like M_APPLY, the method names below must match exactly on both sides of the channel.
     */
    const val M_PREPARE = "prepare"
    const val M_HELLO = "hello"
    const val M_STATUS = "status"
    const val E_NOT_ALLOWED = "not-allowed"  // the error returned to a caller that isn't allowed

    /**
     * Another method name, kept apart from the error string above.
     */
    const val M_WHERE = "where"

    /** The key carrying JSON in a reply. */
    const val KEY_JSON = "json"

    /** The key carrying a token. */
    const val KEY_TOKEN = "token"

    /** ZalvoTix's first signing-cert sha-256 from Brand, or empty if none. */
    val LP_CERT: String get() = Brand.certSha256.firstOrNull().orEmpty()

    /** The VPN app's first signing-cert sha-256 from Brand, or empty if none. */
    val VPN_CERT: String get() = Brand.data.vpnCertSha256.firstOrNull().orEmpty()
}
