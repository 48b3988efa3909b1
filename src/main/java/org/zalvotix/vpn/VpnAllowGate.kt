/*
 * Builds a single VpnEditionDoor for the process. It is made from an allowed-apps store under
 * filesDir and a PendingAllows that uses wall-clock time and 32-hex-character random ids, and it
 * is bound to VpnControl.LP_PKG and LP_CERT.
 */
package org.zalvotix.vpn

import android.content.Context
import java.io.File
import java.security.SecureRandom
import org.zalvotix.admin.vpn.PendingAllows
import org.zalvotix.vpn.core.AndroidAllowedStore
import org.zalvotix.vpn.core.VpnControl
import org.zalvotix.vpn.core.VpnEditionDoor

/**
 * The one allow-door for this process — built lazily, once, and shared by every
 * caller, so a pending id minted in one place is redeemable in another.
 */
object VpnAllowGate {
    /** Fixed, filesDir-relative path of the allowed-apps list. */
    private fun file(ctx: Context): File = File(ctx.applicationContext.filesDir, "librevpn/allowed-apps.json")

    /**
     * Each call creates a new store object, but all of them use the same file.
     */
    fun store(ctx: Context): AndroidAllowedStore = AndroidAllowedStore(file(ctx))

    @Volatile private var door: VpnEditionDoor? = null

    /**
     * Double-checked locking: the volatile read skips the lock once the door exists. Only the
     * first caller's ctx decides the file.
     */
    fun door(ctx: Context): VpnEditionDoor = door ?: synchronized(this) {
        door ?: VpnEditionDoor(
            store = store(ctx),
            pending = PendingAllows(
                now = { System.currentTimeMillis() },
                rand = { ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) } },
            ),
            stockPkg = VpnControl.LP_PKG, stockCert = VpnControl.LP_CERT,
        ).also { door = it }
    }

    /** App label for the raise screen — null when it cannot be read. */
    fun labelOf(ctx: Context, pkg: String): String? = runCatching {
        // runCatching turns a missing package into null instead of an exception.
        ctx.packageManager.getApplicationLabel(ctx.packageManager.getApplicationInfo(pkg, 0)).toString()
    }.getOrNull()
}
