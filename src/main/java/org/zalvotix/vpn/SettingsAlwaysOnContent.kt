/*
 * Renders a card body that explains Android's Always-on VPN option, with a title, an instruction
 * paragraph and a button. The button's only action is to call host.openVpnSettings(). Nothing here
 * reads or changes any VPN state.
 */
package org.zalvotix.vpn

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.VSpace

// Body of the LpCard that explains Always-on VPN.
@Suppress("unused")
class SettingsAlwaysOnContent(
    private val host: VpnHost,
) {
    @Composable
    fun ColumnScope.Content() {
        CardTitle(LpIcons.power,
            "Always-on VPN",
            "Keeps your networks up after a restart")
        VSpace(8)
        Text("In Android's VPN settings, open LibreVPN's gear and turn on Always-on VPN. " +
            "Android then starts it by itself, even before you open an app.",
            style = MaterialTheme.typography.bodySmall)
        VSpace(10)
        // fillMaxWidth stretches the tonal pill across the card's column, so it spans the full
        // width of the card body.
        PillButton("Open VPN settings", LpIcons.gear, { host.openVpnSettings() }, Modifier.fillMaxWidth(),
            PillStyle.TONAL)
    }
}
