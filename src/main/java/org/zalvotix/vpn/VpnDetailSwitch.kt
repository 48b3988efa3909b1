/*
 * Renders the header's on/off switch and a trailing 8 dp gap; the shown state and whether it can
 * be toggled depend on whether an external owner controls the tunnel.
 */
package org.zalvotix.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.LpSwitch
import org.zalvotix.vpn.core.NetStat

/** Header control slot — the on/off switch. */
@Composable
internal fun RowScope.VpnDetailSwitch(held: VpnCore.Held, stat: NetStat?, model: VpnModel, host: VpnHost) {
    // With an external owner, the switch follows live stats (any non-null stat counts as on);
    // otherwise it shows the stored enabled flag.
    val on = if (held.ext != null) stat != null else held.enabled
    // The switch is disabled while externally managed or while the model is busy, so model.toggle
    // is not called then.
    LpSwitch(on, { checked -> model.toggle(held, checked, host) }, enabled = held.ext == null && !model.busy,
        contentDescription = "${held.title} connected")
    Spacer(Modifier.width(8.dp))
}
