/*
 * Draws one tappable row for a network on a rule's list, showing the network's label above the
 * fixed text "Never turn on here" and a remove icon at the end. Tapping anywhere on the row passes
 * NetRules.allow(rule, label) to onRule. The row keeps no state, so it goes away only when the
 * caller's rule no longer lists this label.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.IconBadge
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.OneLine

@Composable
fun ColumnScope.NetRuleRow(
    rule: NetRule,
    label: String,
    onRule: (NetRule) -> Unit,
) {
    // This one value sets both the corner rounding and the gap after the badge, so changing it
    // changes both.
    val corner = 12.dp
    val rowShape = RoundedCornerShape(corner)

    // tapping the row takes this network off the rule's list
    val rowModifier = Modifier
        .fillMaxWidth()
        .clip(rowShape)
        .clickable { onRule(NetRules.allow(rule, label)) }

    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconBadge(LpIcons.home, Lp.cyan, 40.dp)
        Spacer(Modifier.width(corner))
        // The weight gives the text column all leftover width, which keeps the remove icon pinned
        // to the row's end even for long labels.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            OneLine(text = label, style = MaterialTheme.typography.bodyLarge)
            OneLine(
                text = "Never turn on here",
                style = MaterialTheme.typography.bodySmall,
                color = Lp.muted,
            )
        }
        // The icon has no click handler of its own, and a tap on it is handled by the row's
        // clickable. Its content description names the label for screen readers.
        Icon(
            imageVector = LpIcons.x,
            contentDescription = "Remove $label",
            tint = Lp.muted,
            modifier = Modifier.size(18.dp),
        )
    }
}
