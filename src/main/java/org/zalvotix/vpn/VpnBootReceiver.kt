/*
 * Acts only on boot-completed and package-replaced broadcasts and resumes VpnCore with the current
 * network, on a worker thread.
 */
package org.zalvotix.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Resumes the tunnels after boot or an app update, against the network read
 * right now.
 */
class VpnBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED && action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        // goAsync keeps the broadcast alive after onReceive returns. finish() in finally releases
        // it even if resume throws.
        val pending = goAsync()
        Thread({
            try {
                context.vpnCore.resume(context.netWatch.read())
            } finally { pending.finish() }
        }, "librevpn-resume").start()
    }
}
