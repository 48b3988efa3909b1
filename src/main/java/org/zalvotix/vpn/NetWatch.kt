/*
 * Lists the device's non-VPN, internet-capable networks as LinkSeen records, lets NetRules pick
 * the current one, and reports that choice either as a Network handle (underlying) or as a LinkEnv
 * (read). Both go through seen(), which queries ConnectivityManager again on every call, so
 * nothing is cached between reads. start() registers two watchers on one request: a callback that
 * posts TunnelService.pushAll() to the main thread, and a PendingIntent broadcast. The started
 * flag makes repeat start() calls do nothing. The Context.netWatch extension reaches the instance
 * held by the application object.
 */
package org.zalvotix.vpn

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import org.zalvotix.vpn.core.LinkEnv
import org.zalvotix.vpn.core.LinkSeen
import org.zalvotix.vpn.core.LinkType
import org.zalvotix.vpn.core.NetRules
import org.zalvotix.vpn.core.TunnelService

/** Reads which real (non-VPN) network carries traffic right now and keeps a
 *  live callback watching for changes. The result is fed to NetRules.
 */
class NetWatch(val ctx: Context) {
    /**
     * A getter, so the system service is looked up on each access rather than stored.
     */
    private val cm get() = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val main = Handler(Looper.getMainLooper())
    /**
     * Guarded by the synchronized start(). It is set before registering, so a registration that
     * throws is never retried in this process.
     */
    private var started = false

    fun hasLocation() =
        ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** SSID from WifiManager.getConnectionInfo(). Only read once
     *  ACCESS_FINE_LOCATION is granted; null without it, when blank, when
     *  reported as "<unknown ssid>", or when the lookup throws.
     */
    @Suppress("DEPRECATION")
    fun ssid(): String? = try {
        if (!hasLocation()) null else {
            val raw = (ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                .connectionInfo?.ssid
            // Strips the quotes Android puts around decodable SSIDs, so "\"Home\"" becomes "Home".
            // An empty or placeholder name turns into null.
            raw?.trim('"')?.takeIf { it.isNotBlank() && it != "<unknown ssid>" }
        }
    } catch (_: Throwable) { null }

    fun seen(): List<Pair<Network, LinkSeen>> {
        // The SSID is only looked up once a Wi-Fi network is actually seen.
        val ssidOf = lazy { ssid() }
        return cm.allNetworks.mapNotNull { n ->
            val caps = cm.getNetworkCapabilities(n) ?: return@mapNotNull null
            // VPN networks are dropped first, so a network that also reports Wi-Fi or cellular
            // transport is never counted.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@mapNotNull null
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return@mapNotNull null
            // Branch order sets priority: a network with both Ethernet and Wi-Fi transports is
            // ETHERNET. Any other transport, such as Bluetooth, drops the network.
            val type = when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> LinkType.ETHERNET
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> LinkType.WIFI
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> LinkType.MOBILE
                else -> return@mapNotNull null
            }
            val ssid = if (type == LinkType.WIFI) ssidOf.value else null
            // The third field records whether the system has validated this network's internet
            // access.
            n to LinkSeen(type, ssid, caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
        }
    }

    /** The real `Network` handle underneath the VPN right now, as chosen by
     *  NetRules among the non-VPN networks.
     */
    fun underlying(): Network? {
        val all = seen()
        val best = NetRules.current(all.map { it.second }) ?: return null
        // Matches by identity, so a handle is found only when NetRules returns one of the very
        // LinkSeen objects it was given. Two entries with equal values are never swapped.
        return all.firstOrNull { it.second === best }?.first
    }

    /**
     * Uses the same choice as underlying() but keeps only type and SSID. Both are null when no
     * network qualifies.
     */
    fun read(): LinkEnv {
        val best = NetRules.current(seen().map { it.second })
        return LinkEnv(best?.type, best?.ssid)
    }

    /** Registers the network watchers once per process: an in-process callback
     *  and a PendingIntent broadcast to NetChangeReceiver on the same request.
     */
    @Synchronized fun start() {
        if (started) return
        started = true
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        // In-process callback: only lives as long as this process.
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The callback runs off the main thread, so the refresh is posted to the main
                // looper.
                main.post { TunnelService.pushAll() }
            }

            override fun onLost(network: Network) {
                main.post { TunnelService.pushAll() }
            }
        }
        // Any failure is swallowed and started stays true, so this watcher stays unregistered
        // until the process restarts.
        try { cm.registerNetworkCallback(req, cb) } catch (_: Throwable) {}
        // Broadcast-based registration, delivered to a manifest receiver.
        try {
            // Request code 0 with a fixed action and target means each call maps to the same
            // PendingIntent. The mutable flag lets the system add its network extras when it
            // fires.
            val pi = PendingIntent.getBroadcast(ctx, 0,
                Intent(ctx, NetChangeReceiver::class.java).setAction(NetChangeReceiver.ACTION),
                // No extras vary, so the current intent is simply updated.
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            cm.registerNetworkCallback(req, pi)
        } catch (_: Throwable) {}
    }
}
/**
 * Casts applicationContext to LibreVpnApp. This throws if the application class is different.
 */
val Context.netWatch get() = (applicationContext as LibreVpnApp).watch
