/*
 * Holds the shared names of the link with the VPN control app and two identity checks. allowCaller
 * passes the VPN app's package and certificate to ControlCaller. isZalvoTix requires a
 * non-blank expected certificate, the ZalvoTix package name, and a certificate of that package
 * equal to it ignoring case. The authority, unlock action and backup link are rebuilt from Brand
 * on each read rather than stored.
 */
package org.zalvotix.vpn.core

/**
 * The contract between ZalvoTix and the VPN control app: names, query
 * types and the caller checks.
 */
object VpnLink {
    const val VERSION = 1

    /** Where the app can be downloaded. */
    const val INSTALL_URL = "https://vpn-app.example/download/"

    /** The authority the control app provides. */
    val AUTHORITY: String get() = Brand.appAction("vpnlink")

    /**
     * Whether the caller is the VPN app: checked by package and certificate
     * through [ControlCaller].
     */
    fun allowCaller(
        callingPackage: String?,
        uid: Int,
        facts: CallerFacts,
    ): Boolean = ControlCaller.allow(
        callingPackage, uid, facts,
        VpnControl.VPN_PKG, VpnControl.VPN_CERT,
    )

    /**
     * Whether [installedAs] is ZalvoTix and its package carries [cert]
     * (compared case-insensitively). A blank [cert] never matches.
     */
    fun isZalvoTix(
        installedAs: String?,
        facts: CallerFacts,
        cert: String = VpnControl.LP_CERT,
    ): Boolean = cert.isNotBlank() &&
        installedAs == VpnControl.LP_PKG &&
        facts.certsOf(VpnControl.LP_PKG).any { it.lowercase() == cert.lowercase() }

    // Query types.
    const val M_SERVERS = "servers"
    /**
     * Like M_SERVERS, these are plain string names that select the query type.
     */
    const val M_WHERE = "where"
    const val M_ADD = "add"
    const val M_REMOVE = "remove"

    /** Argument key for the JSON payload. */
    const val KEY_JSON = "json"

    /** The action used to unlock for the VPN. */
    val ACTION_UNLOCK: String get() = Brand.action("UNLOCK_FOR_VPN")

    /** The link that adds a backup. */
    val ADD_BACKUP_URI: String get() = Brand.linkStart + "add-backup"
}
