/*
 * Connects the app's network list to a VPN service that runs as a single live instance, reached
 * through LibreVpnService.instance. Consent is checked through VpnConsent and, when Android has a
 * question to ask, handed to askConsent. The apply method starts the service if needed and passes
 * it the networks, while status and park act only on an instance already running. The engine also
 * detects a VPN owned by another app, so the caller can warn and open the system VPN settings.
 */
package org.zalvotix.vpn.core

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

/**
 * The Android engine behind the app's networks, run through [LibreVpnService].
 *
 * [askConsent] hands Android's VPN consent question up to whoever can show it.
 * Until it is wired, a prompt is simply refused.
 */
class AndroidNetEngine(private val context: Context) {
    /** Present Android's consent intent, then report only what was answered. */
    var askConsent: ((Intent, (Boolean) -> Unit) -> Unit)? = null

    val kind = "android"

    fun setupNeeded(): String? =
        if (!VpnConsent.granted(context)) "Android asks once before an app may run VPNs." else null

    fun requestSetup(then: (Boolean) -> Unit) {
        val question = VpnConsent.question(context)
        // A null question means consent is already in place, so then gets true. If askConsent is
        // unset, then is called with false right away.
        if (question == null) then(true) else askConsent?.invoke(question, then) ?: then(false)
    }

    fun apply(nets: List<NetSpec>, upstream: List<String>): EngineAnswer {
        var svc = LibreVpnService.instance
        if (svc == null) {
            // With no service running, an empty list needs no tunnel, so this reports success
            // without starting one.
            if (nets.isEmpty()) return EngineAnswer(true)
            // Start the service and wait for its check-in.
            runCatching {
                context.startService(
                    Intent(context, LibreVpnService::class.java)
                        .setAction(LibreVpnService.ACTION_APP)
                )
            }
                .exceptionOrNull()?.let {
                    return EngineAnswer(
                        false,
                        "The VPN service couldn't start (${it.message}).",
                    )
                }
            // Polls up to 100 times at 50 ms, about five seconds at most, and stops sleeping once
            // the instance appears. This blocks the calling thread.
            repeat(100) { if (LibreVpnService.instance == null) Thread.sleep(50) }
            svc = LibreVpnService.instance
                ?: return EngineAnswer(false, "The VPN service didn't start.")
        }
        return svc.apply(nets)
    }

    /**
     * No running service reads as a healthy answer.
     */
    fun status(): EngineAnswer =
        LibreVpnService.instance?.status() ?: EngineAnswer(true)

    fun park() {
        LibreVpnService.instance?.park()
    }

    fun otherVpn(): String? = otherVpnApp(context)

    fun openVpnSettings() {
        // A failure to open Settings is ignored.
        runCatching {
            context.startActivity(
                Intent("android.settings.VPN_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    companion object {
        /** Whether [pkg] is a genuine companion of this edition: right name, right signing. */
        fun isPartner(context: Context, pkg: String): Boolean {
            // Only the two known companion package names have an expected fingerprint. Any other
            // name, and this app's own name, is never a partner.
            val expect = when (pkg) {
                VpnControl.VPN_PKG -> VpnControl.VPN_CERT
                VpnControl.LP_PKG -> VpnControl.LP_CERT
                else -> return false
            }
            return pkg != context.packageName && AndroidFacts(context).certsOf(pkg).contains(expect)
        }

        /**
         * The title of the app that owns a running VPN, when it is neither this app
         * nor a signed companion. Blank when a VPN runs whose owner can't be named or
         * whose title is blank; null when there is none, when our own service runs,
         * or when anything along the way fails.
         */
        fun otherVpnApp(context: Context): String? {
            if (LibreVpnService.instance != null) return null
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return runCatching<String?> {
                val transported = cm.allNetworks.mapNotNull { cm.getNetworkCapabilities(it) }
                    .filter { it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) }
                if (transported.isEmpty()) return@runCatching null
                val pm = context.packageManager
                var foreign = false
                for (cap in transported) {
                    // Owner UIDs are only reported from API 29. Below that, uid is -1, so the
                    // owner can't be named and the tunnel counts as foreign.
                    val uid = if (Build.VERSION.SDK_INT >= 29) cap.ownerUid else -1
                    // Our own tunnel is not another's.
                    if (uid == android.os.Process.myUid()) continue
                    val pkg = if (uid >= 0) pm.getPackagesForUid(uid)?.firstOrNull() else null
                    if (pkg != null) {
                        if (isPartner(context, pkg)) continue
                        val title = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
                        // The first named owner that is not a companion wins, and its label is
                        // returned, blank if it has none.
                        return@runCatching title.ifBlank { "" }
                    }
                    // A tunnel whose owner can't be named still counts as another app's.
                    foreign = true
                }
                if (foreign) "" else null
            }.getOrNull()
        }
    }
}
