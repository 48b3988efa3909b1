/*
 * Draws one picker row for a LinkServer: a mark, its name, a one-line status, and an Add action on
 * the right. The have and busy flags come from the caller, while the server's onVpn and canAdd
 * pick the status text and decide whether Add is enabled. Tapping Add hands the server to
 * model.add, and the row keeps no state of its own.
 */
package org.zalvotix.vpn

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Product
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.LpTextButton
import org.zalvotix.admin.ui.OneLine
import org.zalvotix.admin.ui.ServerMark
import org.zalvotix.admin.ui.Tag
import org.zalvotix.vpn.core.LinkServer

// Body of the EntryBox for one server in the picker dialog.
@Suppress("unused")
internal class PickerServerEntry(
    private val have: Boolean,
    private val busy: Boolean,
    private val server: LinkServer,
    private val model: VpnModel,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ServerMark(listOf(Product.ZALVOTIX), 40.dp)
            Spacer(Modifier.width(12.dp))
            // A weight of 1f gives the text column the width left over between the mark and the
            // trailing tag or button.
            Column(Modifier.weight(1f)) {
                OneLine(server.name, MaterialTheme.typography.bodyLarge)
                // The checks run in order, so have beats onVpn and onVpn beats canAdd. A server
                // with both onVpn and canAdd true still reads "This phone is on its network".
                OneLine(if (have) "Added to LibreVPN"
                else if (server.onVpn) "This phone is on its network"
                else if (server.canAdd) "The ZalvoTix app will set it up"
                else "Not ready in the ZalvoTix app",
                    MaterialTheme.typography.bodySmall,
                    Lp.muted)
            }
            Spacer(Modifier.width(8.dp))
            // When have is true, the Added tag shows even if busy is also true. Busy in turn
            // replaces the button, so Add can't be tapped again while it is set.
            if (have) {
                Tag("Added", Lp.green)
            } else if (busy) {
                Tag("Adding…", Lp.amber)
            } else {
                // The button is enabled exactly when the status line shows one of its two middle
                // texts. A server that is neither on the network nor addable gets a disabled Add
                // button.
                LpTextButton({ model.add(server) }, LpIcons.plus, enabled = (server.onVpn || server.canAdd)) {
                    Text("Add")
                }
            }
        }
    }
}
