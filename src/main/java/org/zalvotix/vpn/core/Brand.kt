/*
 * Holds the fixed identifiers this product shares with the VPN app: package ids, intent actions,
 * the control provider's authority, the link scheme and the signing-cert digests used to recognise
 * each app. The digests are constants that the getters hand out as one-element sets. The nested
 * data object groups what is needed to reach and verify the VPN app.
 */
package org.zalvotix.vpn.core

/**
 * The brand: the names, packages, actions and signing pins this product uses.
 */
object Brand {
    /** Signing-cert SHA-256 of the app. */
    const val LP_CERT = "d80274569ccca8b598d58c3df56f278f12fef9e85da0f49fa4238130554ac1df"
    /** Signing-cert SHA-256 of the VPN app. */
    const val VPN_CERT = "83f689768e75c4eaa2b131497f3e59d0e144ad9221f53cc1af1a8e3b9cab947d"
    /**
     * A compile-time constant, so vpnPackage and any constant use read the same value.
     */
    const val VPN_PACKAGE = "org.zalvotix.vpn"

    /** App package id. */
    val packageId: String get() = "org.zalvotix.app"
    /** Display name. */
    val name: String get() = "ZalvoTix"
    /** Intent-action namespace, e.g. `org.zalvotix.action.<Name>`. */
    fun action(name: String): String = "org.zalvotix.action.$name"
    /** An action scoped to the app's package, e.g. `org.zalvotix.app.<name>`. */
    fun appAction(name: String): String = "$packageId.$name"
    /** The VPN app's package id. */
    val vpnPackage: String get() = VPN_PACKAGE
    /** Signing-cert SHA-256 the app is built with. */
    val certSha256: Set<String> get() = setOf(LP_CERT)
    /** The start of the app's links. */
    val linkStart: String get() = "zalvotix://"

    /**
     * What this product needs to know about the VPN app.
     */
    object data {
        /** The VPN app's control provider. */
        val vpnAuthority: String get() = "org.zalvotix.vpn.control"
        /** The action for allowing a tunnel. */
        val vpnAllowAction: String get() = "org.zalvotix.vpn.ALLOW"
        /** Signing-cert SHA-256 the VPN app is built with. */
        val vpnCertSha256: Set<String> get() = setOf(VPN_CERT)
        /** The action that opens the networks screen. */
        fun networksAppAction(): String = "org.zalvotix.networks.APP"
        /**
         * Always true here; nothing in this object checks whether the VPN app is installed.
         */
        val hasVpnApp: Boolean get() = true
    }
}
