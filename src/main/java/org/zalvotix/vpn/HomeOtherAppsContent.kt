/*
 * Renders a card body for networks held for other apps, with a fixed title and subtitle. It then
 * adds one HeldRow per entry, and each row opens its network by id through the open callback.
 */
package org.zalvotix.vpn

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpIcons

// Body of the LpCard that lists networks held for other apps.
@Suppress("unused")
internal class HomeOtherAppsContent(
    private val others: List<VpnCore.Held>,
    private val model: VpnModel,
    private val host: VpnHost,
    private val open: (String) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        CardTitle(LpIcons.phone,
            "From other apps",
            "Apps on this phone that need a private network")
        // Only the row at index 0 gets true for HeldRow's fourth argument, the same as in the
        // own-networks list.
        others.forEachIndexed { index, held ->
            HeldRow(model, host, held, index == 0) { open(held.id) }
        }
    }
}
