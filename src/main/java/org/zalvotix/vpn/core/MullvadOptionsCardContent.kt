/*
 * Lays out the contents of a Mullvad options card inside the caller's column. It shows a toggle
 * row for each option, a country picker under multihop, a status panel and one status line. It
 * keeps no state of its own. Each toggle copies opts with one field changed and passes it to
 * onOpts, so the rows change only when the caller passes new opts back. The view supplies the
 * loaded countries and what is running, and while view.working is true every toggle is disabled.
 * The picking state is only passed on to the country picker.
 */
package org.zalvotix.vpn.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.NoteLine

@Composable
fun ColumnScope.MullvadOptionsCardContent(
    opts: MullvadOpts,
    onOpts: (MullvadOpts) -> Unit,
    view: MullvadOptionsView,
    loadCountries: () -> Unit,
    picking: MutableState<Boolean>,
) {
    CardTitle(
        icon = LpIcons.globe,
        title = "More options",
        sub = "Beta. These are built from Mullvad's published protocols and tested " +
            "against stand-in servers. They have not been confirmed against Mullvad's " +
            "live servers yet, so each one tells you what it is really doing below.",
    )

    // turning multihop on loads the country list if it has not been loaded yet
    val setMultihop: (Boolean) -> Unit = { on ->
        onOpts(opts.copy(multihop = on))
        if (on && view.countries == null) loadCountries()
    }
    OptionRow(
        icon = LpIcons.link, title = "Multihop",
        info = "Goes in through one country and out through another, so no single server " +
            "sees both who you are and where you go.",
        on = opts.multihop,
        onChange = setMultihop, enabled = !view.working,
    )
    // The picker is composed only while multihop is checked, and it reads the same view and opts
    // as the rows above it.
    if (opts.multihop) {
        EntryBox {
            MullvadCountryPicker(view, loadCountries, picking, opts)
        }
    }

    OptionRow(
        icon = LpIcons.key, title = "Quantum-resistant tunnel",
        info = "Adds a key exchange that a future quantum computer could not break, on top of " +
            "WireGuard's own. It takes a moment longer to connect.",
        on = opts.quantum,
        onChange = { onOpts(opts.copy(quantum = it)) }, enabled = !view.working,
    )

    // with smart routing and a chosen entry, the row names the country DAITA goes through
    val daitaNote = if (opts.daita && opts.smart && opts.entry != null) {
        "Through ${opts.entry.country}, a server that supports it"
    } else null
    OptionRow(
        icon = LpIcons.activity, title = "DAITA",
        info = "Hides the pattern of your traffic with decoy packets and equal-size packets, so " +
            "even its timing says little. It uses more data and some battery.",
        on = opts.daita,
        onChange = { onOpts(opts.copy(daita = it)) }, enabled = !view.working,
        sub = daitaNote,
    )
    // This row appears only while DAITA is checked. Turning DAITA off copies only the daita field,
    // so the last directOnly value stays in opts and shows again when DAITA comes back on.
    if (opts.daita) {
        OptionRow(
            icon = LpIcons.server, title = "Direct only",
            info = "On: DAITA is used only if your server supports it itself. Off: Mullvad puts " +
                "a server that supports DAITA in front of yours when it does not.",
            on = opts.directOnly,
            onChange = { onOpts(opts.copy(directOnly = it)) }, enabled = !view.working,
        )
    }

    EntryBox {
        MullvadStatusPanel(opts, view, onOpts)
    }

    // A null result from runningWords means there is nothing to name, which lets the chain below
    // fall through to the "asked for" case.
    val running = MullvadPlan.runningWords(view.running)
    val asked = opts.active()
    // Only the first matching case shows a line, in this order: working, error note, running,
    // asked for. For example, with working true and a note set, only "Setting this up…" appears.
    // If nothing is asked for and nothing applies, no line is shown.
    if (view.working) NoteLine("Setting this up…", Lp.cyan, LpIcons.update)
    else if (view.note != null)
        NoteLine(view.note, Lp.red, LpIcons.alert)
    else if (running != null) NoteLine("Running now: $running", Lp.green, LpIcons.check)
    else if (asked)
        NoteLine(
            "Asked for, not running yet. This shows what is running once Mullvad's server has answered.",
            Lp.amber, LpIcons.warn,
        )
    // DAITA's counters are shown only while DAITA is reported as running
    view.daita?.let { d ->
        if (view.running.contains("daita"))
            // The counts are whatever view.daita holds at this composition, so they update only
            // when the caller supplies a new view.
            NoteLine(
                "DAITA has sent ${d.decoyPackets} decoy packets and held back ${d.delayed} so far.",
                Lp.cyan, LpIcons.activity,
            )
    }
}
