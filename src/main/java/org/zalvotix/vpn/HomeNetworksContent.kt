/*
 * Renders a card body that titles the app's own held networks and draws one HeldRow per entry in
 * list order. Each row opens its network by passing its id to the open callback.
 */
package org.zalvotix.vpn

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpIcons

// Body of the LpCard that lists the networks this app holds itself.
@Suppress("unused")
internal class HomeNetworksContent(
    private val mine: List<VpnCore.Held>,
    private val model: VpnModel,
    private val host: VpnHost,
    private val open: (String) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        // The subtitle counts every held entry, then only those whose id is a key in model.stats;
        // for example, three held with two ids in stats reads "3 held, 2 running".
        CardTitle(LpIcons.shield,
            "Your networks",
            "${mine.size} held, ${mine.count { model.stats.containsKey(it.id) }} running")
        // Only the row at index 0 gets true for HeldRow's fourth argument.
        mine.forEachIndexed { index, held ->
            HeldRow(model, host, held, index == 0) { open(held.id) }
        }
    }
}
