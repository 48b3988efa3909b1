/*
 * Draws a full-width tappable row that shows the chosen entry country and opens the country
 * picker. Tapping sets the caller's shared picking flag and, if no country list has been loaded
 * yet, calls the supplied loader. The subtitle reads the entry country from opts.
 */
package org.zalvotix.vpn.core

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.IconBadge
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.OneLine

/**
 * This class only sets picking to true, so closing the picker is up to other code that holds the
 * same state.
 */
class EntryBoxContent(
    private val view: MullvadOptionsView,
    private val loadCountries: () -> Unit,
    private val picking: MutableState<Boolean>,
    private val opts: MullvadOpts,
) {
    @Composable
    fun ColumnScope.EntryBox() {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable(enabled = !view.working) {
                    picking.value = true
                    // Countries are fetched lazily the first time the picker opens
                    if (view.countries == null) loadCountries()
                },
        ) {
            IconBadge(
                LpIcons.globe,
                Lp.cyan,
                40.dp,
            )
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives this column all the width left after the badge, spacer and arrow,
            // which pushes the arrow to the far end.
            Column(modifier = Modifier.weight(1f)) {
                OneLine("Go in through", MaterialTheme.typography.bodyLarge)
                // When opts.entry is null, placeholder text is shown, so the row always has a
                // second line.
                OneLine(
                    opts.entry?.country ?: "Not picked yet",
                    MaterialTheme.typography.bodySmall,
                    Lp.muted,
                )
            }
            Icon(
                LpIcons.arrowRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Lp.muted,
            )
        }
    }
}
