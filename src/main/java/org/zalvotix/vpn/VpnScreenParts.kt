/*
 * The small parts of the home and settings screens that VpnUi places: the header buttons, the
 * permission note, the empty list, the reconnect rule, the about card and the footer.
 */
package org.zalvotix.vpn

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.IconRow
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.LpSwitch
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.VSpace
import org.zalvotix.vpn.core.VpnAddButton

/** Add and Settings, at the right of the home header. */
@Composable
internal fun RowScope.HeaderActions(add: () -> Unit, settings: () -> Unit) {
    VpnAddButton(add)
    IconButton(settings) { Icon(LpIcons.gear, "Settings") }
}

/** Asks for Android's VPN permission, which the networks need before they can run. */
@Composable
internal fun ColumnScope.PermissionNote(model: VpnModel, host: VpnHost) {
    CardTitle(LpIcons.shield, "Allow LibreVPN", "Android asks once before LibreVPN can run your networks.")
    VSpace(10)
    PillButton("Allow", LpIcons.shield, { model.allow(host) }, Modifier.fillMaxWidth(), PillStyle.FILLED)
}

/** No networks yet: where to add one. */
@Composable
internal fun ColumnScope.EmptyRows(model: VpnModel, add: () -> Unit) {
    CardTitle(LpIcons.shield, "No networks yet",
        if (model.lpHere) "Add one from the ZalvoTix app, Mullvad or a WireGuard file."
        else "Add one from Mullvad or a WireGuard file.")
    VSpace(10)
    PillButton("Add a network", LpIcons.plus, add, Modifier.fillMaxWidth(), PillStyle.FILLED)
}

/** Whether LibreVPN brings the networks back by itself. */
@Composable
internal fun ColumnScope.VpnRulesCard(model: VpnModel) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Reconnect by itself", Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        LpSwitch(model.autoReconnect, { model.chooseAutoReconnect(it) }, contentDescription = "Reconnect by itself")
    }
}

/** The versions of LibreVPN and of the ZalvoTix app ([lp] is null when it is not installed). */
@Composable
internal fun ColumnScope.VpnAboutCard(lp: String?, model: VpnModel) {
    CardTitle(LpIcons.shield, "About")
    IconRow(LpIcons.shield, Lp.cyan, "LibreVPN", VPN_VERSION)
    IconRow(LpIcons.server, Lp.cyan, "ZalvoTix app", lp ?: "Not installed")
    if (model.lastSeen > 0)
        IconRow(LpIcons.clock, Lp.cyan, "Last asked", java.text.DateFormat.getDateTimeInstance().format(java.util.Date(model.lastSeen)))
}

@Composable
internal fun ColumnScope.VpnFooterCard() {
    Text("LibreVPN keeps your networks encrypted on this phone.", color = Lp.muted, style = MaterialTheme.typography.bodySmall)
}
