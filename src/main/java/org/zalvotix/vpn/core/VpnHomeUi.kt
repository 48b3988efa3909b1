/*
 * Draws the VPN home list and the "Add a network" page in Compose. NetLogoTile turns a network's
 * logo kind into artwork and falls back to a cyan icon badge. VpnNetworkRow lays out one network
 * with its switch, and its chips come from VpnHomeRows.chips. AddNetworkPage shows each group from
 * AddNetwork.groups as a card of AddRow entries, and a tap hands that entry's AddWay to pick. The
 * code holds no state of its own, so every change goes back through the callbacks it is given.
 */
package org.zalvotix.vpn.core

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Product
import org.zalvotix.admin.ui.AppIcons
import org.zalvotix.admin.ui.AppIconImage
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.Header
import org.zalvotix.admin.ui.IconBadge
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpCard
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.LpSwitch
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.admin.ui.NoteLine
import org.zalvotix.admin.ui.OneLine
import org.zalvotix.admin.ui.Page
import org.zalvotix.admin.ui.ChipTray
import org.zalvotix.admin.ui.ProviderLogo
import org.zalvotix.admin.ui.ServerMark
import org.zalvotix.admin.ui.focusRing
import org.zalvotix.admin.ui.positiveFill
import org.zalvotix.admin.ui.rememberPaneScroll
import org.zalvotix.admin.ui.minTouch

/* ============================================================ home row */

/** A network row's logo as one tile. */
@Composable
fun NetLogoTile(r: VpnRowView, size: Dp = 40.dp) {
    // Passes the row's logo on, with partnerIcon as the bitmap, so app-based networks can show
    // their own icon.
    NetLogoTile(r.logo, r.partnerIcon, size)
}

/** A network's logo as one tile; without its own artwork it falls back to a cyan icon badge. */
@Composable
fun NetLogoTile(logo: NetLogo, bitmap: ImageBitmap? = null, size: Dp = 40.dp) {
    // The first matching branch wins. WIREGUARD uses the bundled app icon only when
    // AppIcons.of("wireguard") finds one, and APP uses its bitmap only when one is given.
    // Otherwise both fall through to the badge.
    when {
        logo == NetLogo.MULLVAD -> ProviderLogo("mullvad", size, "Mullvad")
        logo == NetLogo.ZALVOTIX -> ServerMark(listOf(Product.ZALVOTIX), size)
        logo == NetLogo.BACKUP -> ServerMark(listOf(Product.BACKUP), size)
        logo == NetLogo.WIREGUARD && AppIcons.of("wireguard") != null -> AppIconImage("wireguard", size)
        // The corner radius scales with the tile, so the default 40dp gives 8dp corners.
        logo == NetLogo.APP && bitmap != null -> Image(
            bitmap = bitmap, contentDescription = null,
            modifier = Modifier.size(size).clip(RoundedCornerShape(size / 5)))
        else -> {
            // This `when` is an expression, so it must list every NetLogo value. In practice only
            // WIREGUARD without an icon and APP without a bitmap get here.
            val glyph = when (logo) {
                NetLogo.ZALVOTIX -> LpIcons.server
                NetLogo.MULLVAD -> LpIcons.globe
                NetLogo.WIREGUARD -> LpIcons.file
                NetLogo.APP -> LpIcons.shield
                NetLogo.BACKUP -> LpIcons.drive
            }
            IconBadge(glyph, Lp.cyan, size)
        }
    }
}

/** The colour a state's chip is tinted with. */
fun stateTint(st: VpnState): Color = when (st) {
    VpnState.CONNECTED -> Lp.green
    VpnState.CONNECTING -> Lp.amber
    // Both failure states share the red tint, so their chips look alike.
    VpnState.NOT_ANSWERING, VpnState.CANT_START -> Lp.red
    VpnState.OFF -> Lp.cyan
}

/**
 * One network on the home list: logo, name and status line with an on/off switch, the row's
 * chips below, and a red error line when the network reports one. Tapping the row opens it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun VpnNetworkRow(
    r: VpnRowView,
    highlighted: Boolean,
    onToggle: (Boolean) -> Unit,
    open: () -> Unit,
) {
    EntryBox(highlighted) {
        // Clipping comes before clickable so the press ripple keeps the rounded corners. The
        // padding comes after, which puts it inside the tappable area.
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .clickable(onClick = open).padding(vertical = 4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                NetLogoTile(r)
                Spacer(Modifier.width(12.dp))
                // Weight makes the text take all spare width, which keeps the switch at the right
                // edge however long the title is.
                Column(Modifier.weight(1f)) {
                    OneLine(r.title, MaterialTheme.typography.bodyLarge)
                    // A row without its own lineTint shows the status line in muted grey.
                    Text(r.line, color = r.lineTint ?: Lp.muted,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.width(8.dp))
                // The label is built from the title, for example "Home connected" for a network
                // titled "Home".
                LpSwitch(r.on, onToggle, r.switchable, "${r.title} connected")
            }
            Spacer(Modifier.height(10.dp))
            ChipTray {
                VpnRowChips(r)
            }
            // The error line and its spacer appear only for a non-blank error, so an error made
            // only of spaces adds nothing.
            r.error?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(6.dp))
                Text(it, color = Lp.red, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.VpnRowChips(r: VpnRowView) {
    // Chips appear in the order VpnHomeRows.chips returns them, and each kind gets a fixed icon
    // and tint.
    VpnHomeRows.chips(r).forEach { chip ->
        when (chip.kind) {
            org.zalvotix.vpn.core.ChipKind.WAITING ->
                MetaChip(chip.text, LpIcons.pause, Lp.amber)
            org.zalvotix.vpn.core.ChipKind.UP ->
                MetaChip(chip.text, LpIcons.clock, Lp.green)
            org.zalvotix.vpn.core.ChipKind.TRAFFIC ->
                MetaChip(chip.text, LpIcons.activity, Lp.cyan)
            // The state chip takes its colour from stateTint, but it shows the check icon only
            // while connected. In every other state it has no icon.
            org.zalvotix.vpn.core.ChipKind.STATE ->
                MetaChip(chip.text,
                    if (r.state == VpnState.CONNECTED) LpIcons.checkCircle else null,
                    stateTint(r.state))
        }
    }
}

@Composable
fun VpnAddButton(onClick: () -> Unit) {
    // The button is at least 40dp but grows to minTouch when that is larger, so 48dp of minTouch
    // gives a 48dp button.
    val shape = RoundedCornerShape(12.dp)
    Box(
        focusRing(Modifier.size(maxOf(40.dp, minTouch)).positiveFill(shape), shape)
            .clickable(onClick = onClick, onClickLabel = "Add a network", role = Role.Button)
            .semantics { contentDescription = "Add a network" },
        contentAlignment = Alignment.Center) {
        Icon(LpIcons.plus, null, Modifier.size(22.dp), Color.White)
    }
}

@Composable
fun AddNetworkPage(lpHere: Boolean, canScan: Boolean, message: String?,
                   back: () -> Unit, pick: (AddWay) -> Unit) {
    Column(Modifier.fillMaxSize()) {
        Page {
        Header("Add a network", "Pick where it comes from", back, LpIcons.plus)
        // Weight gives the scrolling list all the height left below the header, so only the list
        // scrolls and the header stays put.
        Column(
            Modifier.weight(1f).verticalScroll(rememberPaneScroll()).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // A message, when given, appears as a red alert line above every group.
            if (message != null) NoteLine(message, Lp.red, LpIcons.alert)
            AddNetwork.groups(lpHere, canScan).forEach { g ->
                LpCard {
                    CardTitle(
                        when (g.title) { "Your servers" -> LpIcons.server; "VPN companies" -> LpIcons.globe
                                         else -> LpIcons.plus }, g.title)
                    // Only the first entry of each group is drawn highlighted.
                    g.entries.forEachIndexed { i, e ->
                        AddRow(e, highlighted = i == 0) { pick(e.way) }
                    }
                }
            }
        }
    }
    }
}

/** One way to add a network: its logo (or a QR badge), title and description, and a trailing arrow.
 *  A disabled entry is dimmed and ignores taps. */
@Composable
private fun AddRow(
    e: AddEntry,
    highlighted: Boolean,
    onClick: () -> Unit,
) {
    EntryBox(highlighted) {
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .clickable(enabled = e.enabled, onClick = onClick).padding(vertical = 4.dp)
            .then(if (e.enabled) Modifier else Modifier.alpha(0.45f)),
            verticalAlignment = Alignment.CenterVertically) {
            val glyph = e.logo
            // An entry with no logo shows a QR badge of the same 40dp size, so the text column
            // stays aligned.
            if (glyph != null) NetLogoTile(glyph, null, 40.dp)
            else IconBadge(LpIcons.qr, Lp.cyan, 40.dp)
            Spacer(Modifier.width(12.dp)) // same gutter as the list so mark/text columns align
            Column(Modifier.weight(1f)) {
                OneLine(e.title, MaterialTheme.typography.bodyLarge)
                Text(e.line, color = Lp.muted, style = MaterialTheme.typography.bodySmall,
                    maxLines = 2)
            }
            Spacer(Modifier.width(8.dp))
            // The trailing arrow is drawn for disabled entries too, and the dimming covers it as
            // well.
            Icon(LpIcons.arrowRight, null, Modifier.size(20.dp), Lp.cyan)
        }
    }
}
