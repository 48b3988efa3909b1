/*
 * Answers whether this app may start its VPN, and supplies the system consent prompt when it may
 * not.
 */
package org.zalvotix.vpn.core

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Process

/**
 * VPN-activation consent: is it granted now, and the `Intent` to ask for it if not.
 *
 * Fast path: a running service implies the user already consented. Otherwise read the
 * `android:activate_vpn` appop; if that can't be read or gives no answer, fall back to
 * `VpnService.prepare` (null = consented). The appop read is wrapped in `runCatching` so a
 * throwing platform call can't escape.
 */
object VpnConsent {
    fun granted(context: Context): Boolean {
        // The running service is found through a static instance, so this check needs no system
        // call.
        if (LibreVpnService.instance != null) return true
        // getOrNull turns any exception from the appop read into a null mode.
        val op = runCatching {
            val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                // Android Q and later use unsafeCheckOpNoThrow, and older releases use the
                // deprecated checkOpNoThrow. Both return the mode for this uid and package.
                appOps.unsafeCheckOpNoThrow("android:activate_vpn", Process.myUid(), context.packageName)
            else
                @Suppress("DEPRECATION") appOps.checkOpNoThrow("android:activate_vpn", Process.myUid(), context.packageName)
        }.getOrNull()
        // A non-null answer from VpnWork.allowedBy is returned as is. A null answer, including one
        // for a failed read, falls through to VpnService.prepare.
        VpnWork.allowedBy(op)?.let { return it }
        // Unreadable appop: fall back to the structural result, null = consented.
        return VpnService.prepare(context) == null
    }

    /**
     * The consent [Intent] to fire only when [granted] is false, else null (no prompt left to
     * ask).
     */
    fun question(context: Context): Intent? = if (granted(context)) null else VpnService.prepare(context)
}
