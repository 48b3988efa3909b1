/*
 * Renders the list of devices on a Mullvad account from a MullvadAddState, one row per device with
 * a Remove button. Each row keeps its own flag for whether its confirmation dialog is open.
 * Confirming calls state.removeThenAdd with that device's id, and state.busy disables every Remove
 * button.
 */
package org.zalvotix.vpn.core

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.IconBadge
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.ConfirmDialog
import org.zalvotix.admin.ui.OneLine

/**
 * Lists the devices on the account by name and age, each with a
 * Remove button that asks first and then frees its slot for this phone.
 */
@Composable
internal fun ColumnScope.Devices(
    state: MullvadAddState,
) {
    // The title card is drawn once, above the rows, so an empty device list shows only this card.
    CardTitle(
        LpIcons.phone,
        "Devices on your account",
        "Mullvad allows 5. Remove one you no longer use, and this phone takes its place.",
    )

    state.devices.forEach { device ->
        EntryBox {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconBadge(LpIcons.phone, Lp.cyan, 40.dp)
                Spacer(Modifier.width(12.dp))
                // Weight 1f gives the text column all leftover width, which keeps the badge and
                // button at fixed sizes on either side.
                Column(Modifier.weight(1f)) {
                    OneLine(device.name, MaterialTheme.typography.bodyLarge)
                    // With a creation time, the text before the first 'T' is shown, so
                    // "2020-01-01T10:00" becomes "Added 2020-01-01"; a string without 'T' is kept
                    // whole. Without a creation time, the device's ipv4 is shown.
                    OneLine(
                        device.created?.let { "Added ${it.substringBefore('T')}" }
                            ?: device.ipv4,
                        MaterialTheme.typography.bodySmall,
                        color = Lp.muted,
                    )
                }
                Spacer(Modifier.width(8.dp))
                // Keying remember on device.id ties the open-dialog flag to the device, not to its
                // position, when the list changes.
                var confirm by remember(device.id) { mutableStateOf(false) }
                // The button is disabled while state.busy is true.
                PillButton(
                    "Remove",
                    LpIcons.trash,
                    onClick = { confirm = true },
                    enabled = !state.busy,
                    style = PillStyle.DANGER,
                )
                // onConfirm clears the flag before calling removeThenAdd, so the dialog closes
                // first; dismissing only clears the flag.
                if (confirm) {
                    ConfirmDialog(
                        title = "Remove ${device.name}?",
                        message = "${device.name} is taken off your Mullvad account, " +
                            "so whatever uses it stops connecting through Mullvad. " +
                            "This phone takes its place.",
                        confirmLabel = "Remove it",
                        onConfirm = {
                            confirm = false
                            state.removeThenAdd(device.id)
                        },
                        onDismiss = { confirm = false },
                    )
                }
            }
        }
    }
}
