/*
 * Draws the detail drawer's card for one network: a titled header with an info button, then one
 * row per entry that Carries.rows builds from the title and the NetCarries.
 */
package org.zalvotix.vpn.core

import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.IconRow
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpCard
import org.zalvotix.admin.ui.LpIcons

/** The detail drawer's card of what one network carries. */
@Composable
fun CarriesCard(title: String, c: NetCarries) {
    LpCard {
        CardTitle(LpIcons.shield, "What this network carries", info = CarriesInfo.button)
        for (row in Carries.rows(title, c)) {
            // GOOD rows show green and AMBER rows amber; OFF and PLAIN share the muted tint, so
            // they look alike.
            val tint = when (row.tone) {
                CarryTone.GOOD -> Lp.green
                CarryTone.AMBER -> Lp.amber
                CarryTone.OFF, CarryTone.PLAIN -> Lp.muted
            }
            IconRow(LpIcons.shield, tint, row.title, row.line)
        }
    }
}
