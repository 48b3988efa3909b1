/*
 * Sets up the process at startup. It points the shared update watcher at this app and schedules
 * background update checks. It then starts the network watch, installs a factory that builds a
 * VpnTunnelEnv for the tunnel runtime, and routes OwnerIcons loading through TunnelRuntime. The
 * core and the watch are built lazily, and any Context reaches the core through vpnCore.
 */
package org.zalvotix.vpn

import android.app.Application
import android.content.Context
import kotlinx.coroutines.Dispatchers
import org.zalvotix.admin.update.AndroidUpdateHost
import org.zalvotix.admin.update.SelfUpdateWorker
import org.zalvotix.admin.update.UpdateSpec
import org.zalvotix.admin.update.UpdateWatcher
import org.zalvotix.vpn.core.OwnerIcons
import org.zalvotix.vpn.core.TunnelRuntime
import org.zalvotix.vpn.core.VpnUpdates

class LibreVpnApp : Application() {
    /* Built lazily, on first use. */
    val core: VpnCore by lazy { VpnCore(this) }

    /**
     * Watches network changes. Lazy like [core].
     */
    val watch: NetWatch by lazy { NetWatch(this) }

    override fun onCreate() {
        super.onCreate()
        /* Wire the shared VPN core's update seam to this app's watcher. */
        VpnUpdates.watcher = UpdateWatcher(
            spec = UpdateSpec.phone("librevpn", "LibreVPN", VPN_VERSION),
            host = AndroidUpdateHost(this, R.drawable.ic_stat_update),
            Dispatchers.IO,
        )
        /* Schedule the background update check; a failure here must not stop startup. */
        runCatching {
            SelfUpdateWorker.schedule(
                this, "librevpn", "LibreVPN", VPN_VERSION, R.drawable.ic_stat_update,
            )
        }
        // This is the first read of watch, so NetWatch is created here; any failure to create or
        // start it is swallowed.
        runCatching { watch.start() }

        // Each value the runtime passes in is wrapped in a new VpnTunnelEnv.
        TunnelRuntime.install { VpnTunnelEnv(it) }
        /* Owner icons are loaded through the tunnel runtime. */
        OwnerIcons.load = { pkg ->
            TunnelRuntime.iconOf(this, pkg)
        }
    }
}

/**
 * The application context is cast to LibreVpnApp, and the first read builds the core.
 */
val Context.vpnCore: VpnCore get() = (applicationContext as LibreVpnApp).core
