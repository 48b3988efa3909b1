/*
 * Reacts to the app's own link-change broadcast and feeds the result of `NetWatch.read` into the
 * core's `onLink`.
 */
package org.zalvotix.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * On [ACTION], hands the current link state to the VPN core on a background
 * thread.
 */
class NetChangeReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != ACTION) return
    // `goAsync` keeps the broadcast alive past `onReceive`. The `finally` block ends it even if
    // `onLink` throws.
    val pending = goAsync()
    Thread({
      try {
        context.vpnCore.onLink(context.netWatch.read())
      } finally {
        pending.finish()
      }
    }, "librevpn-link").start()
  }

  companion object {
    const val ACTION = "org.zalvotix.vpn.LINK_CHANGED"
  }
}
