/*
 * Implements TunnelEnv by forwarding to the process's VpnCore, except consent, which goes to
 * VpnConsent. changed() is the only method that starts its own thread.
 */
package org.zalvotix.vpn

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import org.zalvotix.vpn.core.EngineAnswer
import org.zalvotix.vpn.core.TunnelEnv
import org.zalvotix.vpn.core.TunnelService
import org.zalvotix.vpn.core.UsedRange
import org.zalvotix.vpn.core.VpnConsent

/** Host glue between the tunnel service and VpnCore. */
class VpnTunnelEnv(private val ctx: Context) : TunnelEnv {
    /**
     * A getter, so VpnCore is looked up through ctx each time.
     */
    private val core get() = ctx.vpnCore
    // changed() reconciles on a background thread, then posts the refresh
    // back to the main thread.
    private val main = Handler(Looper.getMainLooper())

    // router
    override fun ownRanges(): List<UsedRange> = core.ownRanges()

    override fun changed() {
        Thread({
            // Reconciling is skipped while VPN permission is missing, and errors are swallowed, so
            // the main-thread refresh is always posted.
            try { if (!core.needsPermission()) core.reconcile() } catch (_: Throwable) {}
            main.post { TunnelService.pushAll() }
        }, "librevpn-tunnels").start()
    }

    // engine → panel
    override fun status(): EngineAnswer = core.status()

    // policy
    override fun vpnAllowed() = !core.needsPermission()

    /** Consent needs a context the env does not have; the caller hands its own. */
    override fun consent(context: Context): Intent? = VpnConsent.question(context)

    override fun autoReconnect() = core.autoReconnect()

    override fun quiet(text: String) = core.quiet(text)
}
