/*
 * Draws the first step of adding a Mullvad network inside a column: a header with an info button,
 * an input for the account number, and a Continue button. The section keeps no state of its own.
 * Each edit goes to state.typed, the field shows state.account back, and Continue hands control to
 * state.next().
 */
package org.zalvotix.vpn.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.InfoButton
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.VSpace

// Step 1: the Mullvad account number.
@Composable
internal fun ColumnScope.MullvadAddAccountSection(state: MullvadAddState) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        MullvadBadge(40.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the title all the width that the badge, spacer and info button leave,
        // which pushes the info button to the right end of the row.
        Text(
            "Mullvad",
            Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium
        )
        InfoButton(
            "Mullvad account number",
            "The 16 digits on your Mullvad account. LibreVPN keeps them only inside this app's encrypted store, and uses them to add this phone to your account (it takes one of your 5 device places) and to take it off again when you remove the network."
        )
    }
    VSpace(10)
    // The label is empty, so the placeholder carries the hint. GroupedText(4) is passed as the
    // visual transformation, which in Compose changes only what is drawn, not the text handed to
    // state.typed.
    TidyField(
        "",
        state.account,
        { state.typed(it) },
        MullvadAccountNumber::digits,
        placeholder = "1234 5678 9012 3456",
        visualTransformation = GroupedText(4),
        icon = LpIcons.key
    )
    VSpace(12)
    // Tapping calls state.next(). state.canContinue is passed as the last argument, after the
    // positive style.
    PillButton(
        "Continue",
        LpIcons.arrowRight,
        { state.next() },
        Modifier.fillMaxWidth(),
        PillStyle.POSITIVE,
        state.canContinue
    )
}
