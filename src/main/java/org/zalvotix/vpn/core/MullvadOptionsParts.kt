/*
 * Parts of the Mullvad screens: the account-number field that keeps only what its filter allows,
 * the multihop entry-country row and the entry relay the options hold.
 */
package org.zalvotix.vpn.core

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.IconBadge
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.NoteLine

/** A one-line field whose text goes through [tidy] before [onChange] sees it. */
@Composable
internal fun TidyField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    tidy: (String) -> String,
    placeholder: String? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    icon: ImageVector? = null,
) {
    OutlinedTextField(
        value, { onChange(tidy(it)) }, Modifier.fillMaxWidth(),
        label = if (label.isEmpty()) null else ({ Text(label) }),
        placeholder = placeholder?.let { { Text(it, color = Lp.faint) } },
        leadingIcon = icon?.let { { Icon(it, null) } },
        singleLine = true,
        visualTransformation = visualTransformation,
    )
}

/** The entry country of a multihop tunnel; a tap loads the countries if needed and opens the picker. */
@Composable
internal fun ColumnScope.MullvadCountryPicker(
    view: MullvadOptionsView, loadCountries: () -> Unit, picking: MutableState<Boolean>, opts: MullvadOpts,
) {
    Row(Modifier.fillMaxWidth().clickable {
            if (view.countries == null) loadCountries()
            picking.value = true
        }, verticalAlignment = Alignment.CenterVertically) {
        IconBadge(LpIcons.pin, tint = Lp.cyan)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("Entry country", style = MaterialTheme.typography.bodyLarge)
            Text(view.countries?.firstOrNull { it.code == opts.entryCountry }?.name ?: opts.entryCountry ?: "Pick one",
                style = MaterialTheme.typography.bodySmall, color = Lp.muted)
        }
        Icon(LpIcons.chevronDown, null, tint = Lp.muted)
    }
}

/** The entry relay the options hold, if any, and whether DAITA added it. */
@Composable
internal fun ColumnScope.MullvadStatusPanel(opts: MullvadOpts, view: MullvadOptionsView, onOpts: (MullvadOpts) -> Unit) {
    val entry = opts.entry
    if (entry == null) NoteLine("No entry server: traffic goes straight to your server.", Lp.muted, LpIcons.server)
    else NoteLine("Goes in through ${entry.hostname} in ${entry.city}, ${entry.country}" +
        if (opts.daitaEntry) " (added for DAITA)." else ".", Lp.cyan, LpIcons.server)
}
