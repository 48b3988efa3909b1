/*
 * Lists the countries held in state as selectable rows. Picking one hands its code to
 * state.pickCountry, and the highlight follows state.country.
 */
package org.zalvotix.vpn.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpIcons

// Step 2: the country.
@Composable
internal fun ColumnScope.MullvadCountrySection(state: MullvadAddState) {
    CardTitle(LpIcons.globe, "Country")
    for (country in state.countries) {
        // The subtitle is plural by count: 1 gives "1 server", while 0 or 3 give "0 servers" and
        // "3 servers".
        PickRow(
            country.name,
            "${country.servers} server${if (country.servers == 1) "" else "s"}",
            state.country == country.code,
            { state.pickCountry(country.code) },
            LpIcons.globe,
            country.code
        )
    }
}
