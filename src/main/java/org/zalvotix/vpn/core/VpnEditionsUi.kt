/*
 * Renders the allowed apps as one card. Its title counts the entries, and each app shows its name,
 * key and shortened signature above a Remove button that passes the app's key to onRemove. The
 * card holds no state, so the list only changes when the caller passes a new one.
 */
package org.zalvotix.vpn.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpCard
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.VSpace
import org.zalvotix.admin.vpn.AllowedApp
import org.zalvotix.admin.vpn.EditionAccess

// ───────────────────────────────────────────────────────────── Editions

/** One card listing who may touch the VPN besides this app. */
@Composable
fun AllowedAppsCard(
    apps: List<AllowedApp>,
    onRemove: (String) -> Unit,
) {
    LpCard {
        // The ZalvoTix app itself is not in apps. An empty list reads "Only the ZalvoTix
        // app", and two entries read "The ZalvoTix app and 2 more".
        CardTitle(
            LpIcons.shield,
            "Apps allowed to use LibreVPN",
            if (apps.isEmpty()) "Only the ZalvoTix app"
            else "The ZalvoTix app and ${apps.size} more",
        )
        for (a in apps) {
            // The gap comes before each entry, so the first one is also set off from the title.
            VSpace(10)
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(a.name, style = MaterialTheme.typography.bodyLarge, color = Lp.strong)
                // This key is the same value handed to onRemove, so it identifies the entry to
                // remove.
                Text(a.key, style = MaterialTheme.typography.bodySmall, color = Lp.faint)
                // Only a shortened form is shown, and the full fingerprint stays in a.fingerprint.
                Text(
                    "Signature ${EditionAccess.shortFingerprint(a.fingerprint)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = Lp.faint,
                )
            }
            VSpace(6)
            // Each button's lambda captures its own a.key, so pressing it removes only that entry.
            PillButton("Remove", LpIcons.x, { onRemove(a.key) }, Modifier.fillMaxWidth(), style = PillStyle.OUTLINED)
        }
    }
}
