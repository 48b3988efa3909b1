/*
 * Lists server choices: a fastest-server row tied to a null hostname, then one row per relay in
 * state.servers. Each row writes state.hostname directly.
 */
package org.zalvotix.vpn.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpIcons

// Step 3: the server. No hostname means the fastest server in the picked country.
@Composable
internal fun ColumnScope.MullvadServerSection(state: MullvadAddState) {
    CardTitle(LpIcons.server, "Server")
    // If state.country matches no listed code, picked is null and name falls back to empty, so the
    // first row shows no country name.
    val picked = state.countries.firstOrNull { it.code == state.country }
    val name = picked?.name ?: ""
    // This row is selected while state.hostname is null, and tapping it clears any chosen relay
    // back to null.
    PickRow(
        "Fastest in $name",
        "Picked for you",
        state.hostname == null,
        { state.hostname = null },
        LpIcons.bolt
    )
    // A relay row is marked when its hostname equals state.hostname, and tapping it stores that
    // hostname.
    for (relay in state.servers) {
        PickRow(
            relay.hostname,
            relay.city,
            state.hostname == relay.hostname,
            { state.hostname = relay.hostname },
            LpIcons.server
        )
    }
}
