/*
 * Compose screens and cards for adding a Mullvad connection and tuning it afterwards.
 * MullvadAddScreen reads a MullvadAddState and picks its heading and body by the state's stage,
 * calling back() and add() on that state for navigation and the final step. WhenItComesOnCards and
 * MullvadOptionsCard never change what they are given: they draw the rule, view or options they
 * receive and pass each edit out through a callback as a new value, so the caller must store it
 * and recompose. The only state kept here is whether the entry-country dialog is open. PickRow and
 * OptionRow are the shared row layouts for the pickers and switches.
 */
package org.zalvotix.vpn.core

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.ChoiceChip
import org.zalvotix.admin.ui.CountryFlag
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.Fact
import org.zalvotix.admin.ui.Flags
import org.zalvotix.admin.ui.Header
import org.zalvotix.admin.ui.IconBadge
import org.zalvotix.admin.ui.InfoButton
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpCard
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.LpSwitch
import org.zalvotix.admin.ui.NoteLine
import org.zalvotix.admin.ui.OneLine
import org.zalvotix.admin.ui.Page
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.Tag
import org.zalvotix.admin.ui.VSpace
import org.zalvotix.admin.ui.rememberPaneScroll

// Mullvad's badge: a yellow rounded square with a dark "M".
@Composable
fun MullvadBadge(size: Dp = 40.dp) {
    // The corner radius is 30% of the size, so the default 40dp badge gets 12dp corners.
    Box(Modifier.size(size).clip(RoundedCornerShape(size * 0.3f))
        .background(Color(0xFFFFD100)), contentAlignment = Alignment.Center) {
        // The letter scales with the badge: at 40dp the font is 40 × 0.45 = 18sp.
        Text("M", color = Color(0xFF192E45), fontSize = (size.value * 0.45f).sp,
            fontWeight = FontWeight.Black)
    }
}

// A selectable row: a flag when Flags has one for `flag`, else the icon badge.
@Composable
internal fun PickRow(
    title: String,
    sub: String?,
    selected: Boolean,
    onClick: () -> Unit,
    icon: ImageVector,
    flag: String? = null,
    tint: Color = Lp.cyan
) {
    EntryBox {
        // The whole row is the click target and is announced as a radio button, so the radio at
        // the end needs no handler of its own.
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .clickable(role = Role.RadioButton, onClick = onClick),
            verticalAlignment = Alignment.CenterVertically) {
            // A flag is used only when a key is given and Flags knows it; any other key falls back
            // to the icon badge.
            if (flag != null && Flags.has(flag)) {
                Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                    // The 20dp flag sits centred in a 40dp box so its text lines up with rows that
                    // show a 40dp icon badge.
                    CountryFlag(flag, size = 20.dp)
                }
            } else {
                IconBadge(icon, tint, 40.dp)
            }
            Spacer(Modifier.width(12.dp))
            // The text column takes all leftover width, which pushes the radio button to the right
            // edge.
            Column(Modifier.weight(1f)) {
                OneLine(title, MaterialTheme.typography.bodyLarge)
                if (sub != null)
                    OneLine(sub, MaterialTheme.typography.bodySmall, color = Lp.muted)
            }
            // The radio's onClick is null, so it only shows the selection; taps go through the
            // row's clickable.
            RadioButton(selected, null,
                colors = RadioButtonDefaults.colors(selectedColor = Lp.green,
                    unselectedColor = Lp.muted))
        }
    }
}

// ---- Add screen ----

@Composable
fun MullvadAddScreen(s: MullvadAddState, close: () -> Unit) {
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        Page {
            // The heading follows the stage, and the when covers every stage, so a new stage must
            // get a heading here.
            val heading = when (s.stage) {
                MullvadAddState.Stage.ACCOUNT -> "Your account"
                MullvadAddState.Stage.PICK    -> "Pick a server"
                MullvadAddState.Stage.DEVICES -> "Your account is full"
            }
            // Back steps a stage; when there is none to step back to, it closes.
            Header("Mullvad", heading, { if (!s.back()) close() },
                leading = LpIcons.globe)
            // Weight 1f lets the scrolling body fill the space under the header instead of sizing
            // to its content.
            Column(Modifier.weight(1f).verticalScroll(rememberPaneScroll())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start) {
                // The error is read once into a local so the null check and the NoteLine call see
                // the same value.
                val error = s.error
                if (error != null)
                    NoteLine(error, Lp.red, LpIcons.alert)
                when (s.stage) {
                    MullvadAddState.Stage.ACCOUNT -> {
                        LpCard { MullvadAddAccountSection(s) }
                        // This line shows only while a request is in flight on the account stage.
                        if (s.busy) Text("Asking Mullvad…", color = Lp.muted,
                            style = MaterialTheme.typography.bodySmall)
                    }
                    MullvadAddState.Stage.PICK -> {
                        LpCard { MullvadCountrySection(s) }
                        LpCard { MullvadServerSection(s) }
                        // The button stays disabled while a request runs and until a country has
                        // been chosen; its label changes to "Adding…" while busy.
                        PillButton(
                            if (s.busy) "Adding…" else "Add Mullvad",
                            LpIcons.plus,
                            { s.add() }, Modifier.fillMaxWidth(),
                            style = PillStyle.POSITIVE,
                            enabled = !s.busy && s.country != null
                        )
                    }
                    MullvadAddState.Stage.DEVICES -> {
                        LpCard { Devices(s) }
                    }
                }
            }
        }
    }
}

// ---- the "When it comes on" picker: the kinds of network, then the few --
// ---- places that should never trigger it ------------------------------

private fun typeIcon(t: LinkType): ImageVector = when (t) {
    // The when lists every LinkType, so adding a new kind of link needs an icon here.
    LinkType.ETHERNET -> LpIcons.link
    LinkType.WIFI -> LpIcons.wifi
    LinkType.MOBILE -> LpIcons.phone
}

// The two cards that decide when an automatic provider comes on: the kinds
// of network, and the Wi-Fi names that should not count.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WhenItComesOnCards(
    rule: NetRule,
    onRule: (NetRule) -> Unit,
    addCurrent: () -> Unit,
    note: String? = null
) {
    LpCard {
        CardTitle(LpIcons.sliders, "Turn on when I'm on",
            "Pick the kinds of connection this network runs on. On any other it stays off.")
        VSpace(10)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per LinkType value. A chip counts as selected when the type's name is in
            // rule.on, and a tap sends the toggled rule from NetRules to onRule.
            LinkType.values().forEach { t ->
                ChoiceChip(t.label, typeIcon(t), t.name in rule.on,
                    { onRule(NetRules.toggle(rule, t)) })
            }
        }
    }
    LpCard {
        CardTitle(LpIcons.wifi, "Wi-Fi exceptions",
            "A network never turns on over these Wi-Fi names, even when Wi-Fi is picked above.")
        // One row per excluded Wi-Fi name; its cross sends a copy of the rule without that name.
        rule.wifiNever.forEach { name ->
            EntryBox {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { OneLine(name, MaterialTheme.typography.bodyMedium) }
                    // The modifier order sizes the click area at 18dp and then pads the icon 2dp
                    // inside it.
                    Image(LpIcons.x, "Remove", Modifier.size(18.dp)
                        .clickable { onRule(NetRules.allow(rule, name)) }
                        .padding(2.dp),
                        colorFilter = ColorFilter.tint(Lp.muted))
                }
            }
        }
        // Adds the Wi-Fi network the phone is on right now.
        EntryBox {
            Row(Modifier.fillMaxWidth(), Arrangement.Center, Alignment.CenterVertically) {
                // Only the text is clickable, not the whole row.
                OneLine("+ Add current Wi-Fi", MaterialTheme.typography.bodyMedium,
                    color = Lp.cyan, modifier = Modifier.clickable { addCurrent() })
            }
        }
        // The optional note appears in amber under the Wi-Fi controls and is only shown when a
        // caller supplies one.
        if (note != null) {
            VSpace(8)
            NoteLine(note, Lp.amber, LpIcons.warn)
        }
    }
}

// One on/off row of the options card: an icon badge, a switch, and an info
// button that explains the option in plain words. `on == null` reads as off.
@Composable
internal fun OptionRow(
    icon: ImageVector,
    title: String,
    info: String,
    on: Boolean?,
    onChange: (Boolean) -> Unit,
    sub: String? = null,
    beta: Boolean = false,
    enabled: Boolean = true
) {
    EntryBox {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(icon, Lp.cyan, 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.bodyLarge,
                    maxLines = 2)
                // The second line is drawn only when there is a beta tag or a subtitle, so plain
                // rows stay one line high.
                if (beta || sub != null) Row(verticalAlignment = Alignment.CenterVertically) {
                    if (beta) { Tag("Beta", Lp.amber); Spacer(Modifier.width(6.dp)) }
                    if (sub != null)
                        OneLine(sub, MaterialTheme.typography.bodySmall,
                            color = Lp.muted)
                }
            }
            InfoButton(title, info)
            // Comparing with true makes a null state show as off.
            LpSwitch(on == true, onChange, enabled, title)
        }
    }
}

// ---- The options card: content blocking and the entry country ----
// The content-blocker rows: key, label and icon, each with a blurb in plain speech.
private val BLOCKER_INFO = listOf(
    Triple("ads", "Ads", LpIcons.bellOff) to
        "Mullvad's DNS refuses the names ad networks use, so most ads do not load.",
    Triple("trackers", "Trackers", LpIcons.eye) to
        "Refuses the names that follow you around the web to build a profile.",
    Triple("malware", "Malware", LpIcons.shield) to
        "Refuses the names of sites known to spread viruses or scams.",
    Triple("gambling", "Gambling", LpIcons.dice) to
        "Refuses the names of gambling sites.",
    Triple("adult", "Adult content", LpIcons.lock) to
        "Refuses the names of adult sites.",
    Triple("social", "Social media", LpIcons.users) to
        "Refuses the names of the big social networks."
)

/**
 * Draws the content-blocking card and the entry-country card from the view, plus a country dialog
 * while picking is true. Blocker changes go out as a whole new key list through onBlock. Entry
 * changes go out as a copy of the options through onOpts. Countries are requested through
 * loadCountries only on first need.
 */
@Composable
fun MullvadOptionsCard(
    v: MullvadOptionsView,
    onBlock: (List<String>) -> Unit,
    onOpts: (MullvadOpts) -> Unit,
    loadCountries: () -> Unit
) {
    val block = v.link.block
    val o = v.link.opts
    // Dialog visibility is local and remembered, so it resets when this card leaves the
    // composition.
    var picking by remember { mutableStateOf(false) }
    LpCard {
        CardTitle(LpIcons.shield, "Content blocking",
            "Mullvad's own DNS can refuse ads, trackers and more before they reach " +
                "this phone. Private networks' own names are not touched.")
        BLOCKER_INFO.forEach { (item, blurb) ->
            val (key, label, icon) = item
            OptionRow(
                icon = icon,
                title = label, info = blurb,
                on = key in block,
                onChange = { onBlock(if (it) block + key else block - key) }
            )
        }
    }

    LpCard {
        CardTitle(LpIcons.globe, "Go in through",
            "Send traffic to Mullvad through one of their other countries first — " +
                "Mullvad entry to Mullvad exit. Not a second provider; the twin stays here.")
        EntryBox {
            // A tap asks for the country list only when none is loaded, then opens the dialog at
            // once; the dialog shows a waiting line until the list arrives.
            Row(Modifier.fillMaxWidth().clickable {
                    if (v.countries == null) loadCountries()
                    picking = true
                },
                verticalAlignment = Alignment.CenterVertically) {
                IconBadge(LpIcons.pin, tint = Lp.cyan)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("Entry country", style = MaterialTheme.typography.bodyLarge,
                        maxLines = 2, softWrap = false)
                    Text(if (!o.multihop) "Off" else "In ${o.entryCountry}",
                        style = MaterialTheme.typography.bodySmall, color = Lp.muted,
                        maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
                }
                Icon(LpIcons.chevronDown, null, tint = Lp.muted)
                // Turning the switch on keeps any country already set, else falls back to the
                // first loaded country, or none while the list is not loaded. Turning it off keeps
                // the country for next time.
                LpSwitch(o.multihop, { on ->
                    onOpts(o.copy(multihop = on,
                        entryCountry = o.entryCountry ?: v.countries?.firstOrNull()?.code))
                }, true, "Entry country")
            }
        }
    }

    if (picking) {
        // Dismissing and Done both just close the dialog, because a pick has already been sent
        // through onOpts.
        LpDialog(title = "Go in through", onDismiss = { picking = false },
            confirmButton = { PillButton("Done", null, { picking = false },
                style = PillStyle.POSITIVE) }) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val countries = v.countries
                if (countries == null)
                    Fact("Asking Mullvad…", LpIcons.clock)
                // Each country row shows its server count with a plural, so 1 gives "1 server" and
                // 3 gives "3 servers". A row is marked only when its code matches and no specific
                // entry host is set. Picking one turns entry on, clears any host and closes the
                // dialog.
                countries?.forEach { c ->
                    PickRow(c.name,
                        "${c.servers} server${if (c.servers == 1) "" else "s"}",
                        c.code == o.entryCountry && o.entryHost == null,
                        { onOpts(o.copy(multihop = true, entryCountry = c.code,
                            entryHost = null)); picking = false },
                        LpIcons.globe, flag = c.code)
                }
            }
        }
    }

}
