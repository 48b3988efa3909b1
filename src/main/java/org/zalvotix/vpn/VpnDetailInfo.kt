/*
 * Lays out the detail screen's status rows, preferring live NetStat values and falling back to the
 * tunnel's spec when no stats exist. The uptime and traffic rows appear only when stats are
 * present.
 */
package org.zalvotix.vpn

import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.IconRow
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.vpn.core.NetFormat
import org.zalvotix.vpn.core.NetStat
import org.zalvotix.vpn.core.VpnState
import org.zalvotix.vpn.core.VpnUptime

/** Status rows — the address, range, endpoint, control owner, uptime and traffic. */
@Composable
internal fun VpnDetailInfo(held: VpnCore.Held, stat: NetStat?, state: VpnState) {
    val spec = held.spec
    IconRow(LpIcons.hash, Lp.cyan, "Address", addressOf(held).ifBlank { "None" })
    IconRow(LpIcons.globe, Lp.cyan, if (spec.fullTunnel) "Carries" else "Range", rangeOf(held))
    IconRow(LpIcons.link, Lp.cyan, "Endpoint",
        stat?.peers?.firstOrNull()?.endpoint ?: spec.peers.firstOrNull()?.endpoint ?: "No address yet")
    IconRow(LpIcons.sliders, Lp.cyan, "Who connects",
        if (held.ext != null) "Always on (${held.ext.ownerLabel} manages it)" else "You, with the switch")
    // Uptime is now() minus since, shown only when connected and since is positive, so a zero
    // since is skipped rather than measured from zero.
    if (state == VpnState.CONNECTED && stat != null && stat.since > 0)
        IconRow(LpIcons.clock, Lp.green, "Up for", VpnUptime.connectedFor(now() - stat.since))
    if (stat != null)
        IconRow(LpIcons.activity, Lp.cyan, "Traffic",
            "↓ ${NetFormat.bytes(stat.rx)}   ↑ ${NetFormat.bytes(stat.tx)}")
}
