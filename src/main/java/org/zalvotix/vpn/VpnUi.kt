/*
 * Draws the VPN app's screens in Compose. VpnApp puts VpnAppContent, which switches between home,
 * detail, settings, add and the Mullvad flow, on the themed background. Each screen reads
 * VpnModel's rows, stats, flags and notes on every recomposition and changes tunnels only through
 * model calls such as toggle, import, remove and setRule. System actions go out through VpnHost.
 * Small helpers turn a Held tunnel and its live stat into the strings, icons and VpnRowView that
 * the shared row widgets draw. The server picker and the import dialog show over the open screen.
 */
package org.zalvotix.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Product
import org.zalvotix.admin.ui.ConfirmDialog
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.Header
import org.zalvotix.admin.ui.IntroCard
import org.zalvotix.admin.ui.LibreAdminTheme
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpCard
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.LpTextButton
import org.zalvotix.admin.ui.NebulaBackground
import org.zalvotix.admin.ui.NoteLine
import org.zalvotix.admin.ui.Page
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.rememberPaneScroll
import org.zalvotix.vpn.VpnCore.Held
import org.zalvotix.vpn.core.Carries
import org.zalvotix.vpn.core.CarriesCard
import org.zalvotix.vpn.core.NetLogo
import org.zalvotix.vpn.core.VpnBlock
import org.zalvotix.vpn.core.VpnHolding
import org.zalvotix.vpn.core.VpnNetworkRow
import org.zalvotix.vpn.core.VpnRowView
import org.zalvotix.vpn.core.VpnState
import org.zalvotix.vpn.core.VpnUpdateStrip

/**
 * The LibreVPN screens, built on the shared look in `org.zalvotix.admin.ui`.
 */

@Composable
internal fun VpnApp(model: VpnModel, host: VpnHost) {
    LibreAdminTheme {
        NebulaBackground {
            // The screens, the notice and the dialogs, switched by VpnAppContent.
            with(androidx.compose.runtime.remember(model, host) { VpnAppContent(model, host) }) { Content() }

        }
    }
}

/**
 * Epoch seconds, in the same unit as stat.since. For example, since = 1000 and now = 1060 gives a
 * connected time of 60 seconds in viewOf.
 */
internal fun now(): Long = System.currentTimeMillis() / 1000

/** Status colour for a tunnel state. */
private fun tint(st: VpnState): Color = when (st) {
    VpnState.CONNECTED -> Lp.green
    VpnState.CONNECTING -> Lp.amber
    VpnState.CANT_START, VpnState.NOT_ANSWERING -> Lp.red
    VpnState.OFF -> Lp.faint
}

/**
 * Only the kind string is checked, so partner and Mullvad tunnels get an icon by kind like any
 * other. Any kind not listed gets the file icon.
 */
private fun iconOf(h: Held): androidx.compose.ui.graphics.vector.ImageVector = when {
    h.kind == "backup" -> LpIcons.drive
    h.kind == "provider" -> LpIcons.globe
    h.kind == "server" -> LpIcons.server
    h.kind == "app" -> LpIcons.shield
    else -> LpIcons.file
}

/** Products to stamp on a row, from what its kind already says. Partner and
 *  Mullvad tunnels stand for no ZalvoTix product. */
internal fun serverProducts(h: Held): List<Product> = when {
    // The ext and mullvad checks come first, so a partner or Mullvad tunnel whose kind is "backup"
    // or "server" still gets no stamps.
    h.ext != null || h.mullvad != null -> emptyList()
    h.kind == "backup" -> listOf(Product.BACKUP)
    h.kind == "server" -> listOf(Product.ZALVOTIX)
    else -> emptyList()
}

/** Where a network came from, as a row's second line. */
private fun kindLine(h: Held): String = when {
    // The first matching branch wins, and partner tunnels are tested before everything else.
    h.ext != null -> "Always on, kept for ${h.ext.ownerLabel}"
    h.mullvad != null -> "Mullvad, ${h.mullvad.country}"
    h.kind == "backup" -> VpnHolding.serverLine("backup")
    h.linked -> VpnHolding.serverLine(h.kind)
    // Order matters here. A tunnel imported from a file (fromApp false, not linked) whose kind is
    // "server" reads "Imported here", because this branch comes before the isServerKind test.
    !h.fromApp -> "Imported here"
    VpnHolding.isServerKind(h.kind) -> VpnHolding.serverLine(h.kind)
    h.kind == "app" -> "From another app, through LibreVPN"
    h.spec.fullTunnel -> "For everything else"
    else -> "From the ZalvoTix app"
}

/** The ranges a network carries, at most three of them. */
internal fun rangeOf(h: Held): String = when {
    h.spec.fullTunnel -> "Everything else"
    else -> h.spec.peers.flatMap { it.allowedIps }.distinct().take(3).joinToString(", ")
        .ifBlank { "No range" }
}

/** The tunnel's address without its prefix, for a row or an export field. */
internal fun addressOf(h: Held): String = h.spec.addresses.firstOrNull()?.substringBefore('/').orEmpty()

/**
 * Builds a row view for one tunnel. It reads the model's live stat once and derives the state from
 * that stat and the current time.
 */
private fun viewOf(model: VpnModel, h: Held, icon: ImageBitmap?): VpnRowView {
    // The stat is null when the model has no stats for this tunnel. Every stat-based field below
    // then falls back: rx and tx become 0, error becomes null and upSecs becomes 0.
    val stat = model.stats[h.id]
    val st = VpnHolding.stateOf(stat, now())
    // upSecs is non-zero only when the tunnel is CONNECTED and since is positive, so an
    // unset since of 0 never yields a whole epoch's worth of seconds. A partner row's enabled flag
    // is stat presence, not h.enabled. switchable is false for partner rows and for every row while
    // model.busy is set.
    return VpnRowView(
        id = h.id,
        title = h.title,
        // What the network carries; falls back to where it came from.
        line = Carries.summary(h.title, h.spec.carries) ?: kindLine(h),
        // Which icon. A Mullvad tunnel shows Mullvad's mark.
        logo = when {
            // Mullvad is tested before ext, so a tunnel carrying both shows the Mullvad mark.
            h.mullvad != null -> NetLogo.MULLVAD
            // A partner's tunnel gets the app box.
            h.ext != null -> NetLogo.APP
            h.kind == "backup" -> NetLogo.BACKUP
            // This differs from kindLine. A file-imported tunnel of kind "server" gets the
            // ZALVOTIX logo through the kind test, while its text line reads "Imported here".
            h.linked || h.fromApp || h.kind == "server" -> NetLogo.ZALVOTIX
            h.kind == "app" -> NetLogo.APP
            else -> NetLogo.WIREGUARD
        },
        partnerIcon = icon,
        // Partner VPNs are always on, so the toggle reports real presence.
        on = if (h.ext != null) stat != null else h.enabled,
        switchable = h.ext == null && !model.busy,
        state = st,
        upSecs = if (stat != null && st == VpnState.CONNECTED && stat.since > 0) now() - stat.since else 0L,
        rx = stat?.rx ?: 0L,
        tx = stat?.tx ?: 0L,
        waiting = model.waiting[h.id],
        // Surface the failure on the row itself.
        error = stat?.error,
        // A network parked by its connection rules is marked amber.
        lineTint = if (Carries.waiting(h.spec.carries)) Lp.amber else null,
    )
}

/**
 * A partner VPN's own icon, drawn from its package and drawn once per app.
 * Null for our tunnels and anywhere the package is no longer here: the row keeps
 * its generic glyph rather than going icon-less.
 */
@Composable
private fun rememberPartnerIcon(held: Held): ImageBitmap? {
    // Non-partner tunnels return null before the context or remember are touched, so only partner
    // rows pay for drawing an icon.
    val pkg = held.ext?.ownerPackage ?: return null
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // Keyed on the package name, so the bitmap is drawn once per package and redrawn only if a
    // row's owner package changes.
    return androidx.compose.runtime.remember(pkg) {
        // PackageManager.getApplicationIcon throws when the package is not installed. runCatching
        // turns that, or any drawing failure, into null.
        runCatching {
            val drawable = ctx.packageManager.getApplicationIcon(pkg)
            // The bitmap is a fixed 96 by 96 pixels whatever the screen density. setBounds scales
            // the drawable to fill it.
            val bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, 96, 96)
            drawable.draw(canvas)
            bitmap.asImageBitmap()
        }.getOrNull()
    }
}

/**
 * A VPN row wired to the model: its toggle switches the network on or off.
 */

@Composable
internal fun HeldRow(model: VpnModel, host: VpnHost, held: Held, highlighted: Boolean, onOpen: () -> Unit) {
    // The icon is passed in rather than built inside viewOf, because remembering it needs a
    // composable context. The toggle forwards the switch's new value together with host.
    VpnNetworkRow(
        r = viewOf(model, held, icon = rememberPartnerIcon(held)),
        highlighted = highlighted,
        onToggle = { model.toggle(held, it, host) },
        open = onOpen,
    )
}

// ----- the home screen -----------------------------------------------------

@Composable
internal fun HomeScreen(model: VpnModel, host: VpnHost, open: (String) -> Unit, settings: () -> Unit, add: () -> Unit) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Page {
            Header(
                title = "LibreVPN",
                subtitle = "by ZalvoTix",
                onBack = null,
                leading = LpIcons.shield,
                actions = { HeaderActions(add, settings) },
            )
            // weight(1f) gives the scrolling column the height left under the header, so the
            // header stays put while the cards scroll.
            Column(Modifier.weight(1f).verticalScroll(rememberPaneScroll()).padding(16.dp, 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                VpnUpdateStrip()
                // The permission card shows only while model.permission is true.
                if (model.permission) LpCard {
                    PermissionNote(model, host)
                }
                // The error is copied to a local so the null check smart-casts it for NoteLine.
                val err = model.error
                if (err != null) NoteLine(err, Lp.red, LpIcons.alert)
                // Something holds the VPN: point to the system VPN settings.
                model.blockedBy?.let { name ->
                    NoteLine(VpnBlock.notice(name), Lp.amber, LpIcons.warn)
                    // This button appears only together with the blockedBy notice.
                    PillButton(
                        label = "Open VPN settings",
                        leading = LpIcons.gear,
                        onClick = { host.openVpnSettings() },
                        modifier = Modifier.fillMaxWidth(),
                        style = PillStyle.OUTLINED,
                    )
                }
                // Rows are split by ext: rows with no ext go to the user's own list, and rows with
                // one go to the partner list.
                val mine = model.rows.filter { it.ext == null }
                val partner = model.rows.filter { it.ext != null }
                // The empty card shows only when there are no rows at all. Both filtered lists are
                // then empty, so it is the only card shown after the notes.
                if (model.rows.isEmpty()) {
                    LpCard { EmptyRows(model, add) }
                }
                // The user's own VPNs and the partner VPNs, in their own lists.
                if (mine.isNotEmpty()) LpCard { with(HomeNetworksContent(mine, model, host, open)) { Content() } }
                if (partner.isNotEmpty()) LpCard { with(HomeOtherAppsContent(partner, model, host, open)) { Content() } }
            }
        }
    }
}

// ----- import ---------------------------------------------------------------

@Composable
internal fun PickerDialog(model: VpnModel, host: VpnHost, close: () -> Unit) {
    // Done and dismissing do the same thing: both call close, which the caller uses to clear
    // model.picker.
    LpDialog(
        title = "Add from ZalvoTix",
        onDismiss = close,
        confirmButton = {
            LpTextButton(close, LpIcons.check) { Text("Done") }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                "Pick the servers whose private network LibreVPN should run. If this phone " +
                    "is not on a server yet, the ZalvoTix app sets it up.",
                style = MaterialTheme.typography.bodySmall,
            )
            model.serversNote?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
            // The unlock prompt shows only while model.lpLocked is set. The button hands the
            // request to host.
            if (model.lpLocked) {
                Text(
                    "Your servers' keys are in the ZalvoTix app's vault.",
                    style = MaterialTheme.typography.bodySmall,
                )
                PillButton(
                    label = "Unlock ZalvoTix",
                    leading = LpIcons.unlock,
                    onClick = { host.unlockZalvoTix() },
                    modifier = Modifier.fillMaxWidth(),
                    style = PillStyle.FILLED,
                )
            }
            // The waiting text shows only while servers are loading and none have arrived yet.
            // Once any server is listed it disappears, even if loading continues.
            if (model.serversLoading && model.servers.isEmpty()) {
                Text("Asking the ZalvoTix app…", color = Lp.muted, style = MaterialTheme.typography.bodySmall)
            }
            // The first server gets EntryBox's true flag. Each row also carries whether the server
            // is already added and whether its setup is still listed in model.adding.
            model.servers.forEachIndexed { i, s ->
                val here = model.added(s.id)
                val setupWaiting = s.id in model.adding
                EntryBox(i == 0) {
                    with(PickerServerEntry(here, setupWaiting, s, model)) { Content() }
                }
            }
        }
    }
}

@Composable
internal fun ImportDialog(model: VpnModel, host: VpnHost, close: () -> Unit) {
    // The name, config text and error live only in this dialog's remembered state and are lost
    // once the route leaves the back stack.
    var name by remember { androidx.compose.runtime.mutableStateOf("") }
    var text by remember { androidx.compose.runtime.mutableStateOf("") }
    var err by remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    LpDialog(
        title = "Import a WireGuard config",
        onDismiss = close,
        confirmButton = {
            LpTextButton(
                {
                    // model.import returns null on success or an error message otherwise. On
                    // success the dialog closes first and then sets the notice. A blank name gives
                    // "VPN added."
                    val e = model.import(name, text)
                    if (e == null) { close(); model.notice = "${name.ifBlank { "VPN" }} added." } else err = e
                },
                LpIcons.plus,
            ) { Text("Add") }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                "Kept encrypted in LibreVPN. A config for everything (0.0.0.0/0) becomes " +
                    "the network for everything else.",
                style = MaterialTheme.typography.bodySmall,
            )
            err?.let { NoteLine(it, Lp.red, LpIcons.alert) }
            LpField(value = name, onValueChange = { name = it }, label = "Name", placeholder = "Mullvad")
            PillButton(
                label = "Open a file",
                leading = LpIcons.file,
                onClick = {
                    host.pickFile { fileName, body ->
                        if (body == null) return@pickFile
                        when {
                            // The only check is a case-insensitive "[Interface]" substring. A
                            // failing file sets the error and leaves the current text untouched. A
                            // null body returns early and changes nothing.
                            !body.contains("[Interface]", ignoreCase = true) -> err = "That file is not a WireGuard config."
                            else -> {
                                text = body; err = null
                                // The file name fills the name field only when the user left it
                                // blank, and only the last extension is cut: "home.conf" becomes
                                // "home", "a.b.conf" becomes "a.b", and a name with no dot is kept
                                // whole.
                                if (name.isBlank() && fileName != null) name = fileName.substringBeforeLast('.')
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                style = PillStyle.OUTLINED,
            )
            // The config stays editable by hand, and opening a file replaces whatever is typed
            // here.
            LpField(value = text, onValueChange = { text = it }, label = "Config", placeholder = "[Interface]…", singleLine = false, minLines = 4)
        }
    }
}

// ----- one tunnel ----------------------------------------------------------

@Composable
internal fun DetailScreen(model: VpnModel, host: VpnHost, id: String, back: () -> Unit) {
    // The tunnel is looked up in model.rows on every recomposition. After it is removed the lookup
    // gives null and the screen falls back to a bare header.
    val h = model.rows.firstOrNull { it.id == id }
    var confirm by remember { androidx.compose.runtime.mutableStateOf(false) }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Page {
            // return@Page ends only the Page content. The confirm dialog below still checks h
            // itself.
            if (h == null) {
                Header(title = "Network", subtitle = null, onBack = back)
                return@Page
            }
            val stat = model.stats[h.id]
            val st = VpnHolding.stateOf(stat, now())
            // Badges are null when serverProducts is empty, so the header draws no stamp slot.
            // serverProducts is computed twice, once for the test and once for the stamps.
            Header(
                title = h.title,
                subtitle = kindLine(h),
                onBack = back,
                leading = iconOf(h),
                badges = if (serverProducts(h).isNotEmpty()) {{ VpnDetailMark(h) }} else null,
                actions = { VpnDetailSwitch(h, stat, model, host) },
            )
            Column(Modifier.weight(1f).verticalScroll(rememberPaneScroll()).padding(16.dp, 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                // The branches are checked in order, so a partner tunnel gets only the partner
                // card. A tunnel that is none of partner, app-handed or linked gets no intro card.
                when {
                    h.ext != null -> IntroCard(LpIcons.phone, "${h.ext.ownerLabel} handed this network to LibreVPN. It stays up across restarts and updates. Remove it here, or ${h.ext.ownerLabel} can remove it itself.")
                    h.fromApp -> IntroCard(LpIcons.shield, "The ZalvoTix app handed this network to LibreVPN. Switch it on or off here; LibreVPN keeps it running when the ZalvoTix app updates or closes.")
                    h.linked -> IntroCard(LpIcons.shield, "You added this server's network from the ZalvoTix app. Switch it on or off here.")
                }
                LpCard { VpnDetailInfo(h, stat, st) }

                // What the network carries, in its own card.
                h.spec.carries?.let { CarriesCard(h.title, it) }

                // Connection rules. Partner tunnels are always on, so they get none.
                if (h.ext == null) {
                    // The rule is read from the model and each change goes straight back through
                    // setRule. Adding the current Wi-Fi also needs host.
                    org.zalvotix.vpn.core.WhenItComesOnCards(
                        rule = model.rule(h),
                        onRule = { model.setRule(h, it) },
                        addCurrent = { model.addCurrentWifi(h, host) },
                    )
                }

                // Shown only for tunnels with Mullvad options. Features and daita come from the
                // live stat, and the card shows as working only when model.optsWorking equals this
                // tunnel's id.
                h.mullvad?.let {
                    org.zalvotix.vpn.core.MullvadOptionsCard(
                        v = org.zalvotix.vpn.core.MullvadOptionsView(
                            link = it,
                            running = stat?.features ?: emptyList(),
                            daita = stat?.daita,
                            working = model.optsWorking == h.id,
                            note = model.optsNote,
                            countries = model.mvCountries,
                        ),
                        onBlock = { m -> model.setBlockers(h, m) },
                        onOpts = { nt -> model.setMullvadOptions(h, nt) },
                        loadCountries = { model.loadMullvadCountries() },
                    )
                }

                // Tunnels handed over by the app (and not by a partner) are forgotten rather than
                // removed, and the label, dialog title and confirm button all follow the same
                // fromApp and ext test.
                PillButton(
                    label = if (h.fromApp && h.ext == null) "Forget it here" else "Remove",
                    leading = LpIcons.trash,
                    onClick = { confirm = true },
                    modifier = Modifier.fillMaxWidth(),
                    style = PillStyle.DANGER,
                )
            }
        }
    }
    // The dialog sits outside Page, so it needs its own null check on h.
    if (confirm && h != null) {
        // On confirm, the flag is cleared before removal, and back() runs last to leave a screen
        // whose row no longer exists.
        ConfirmDialog(
            title = (if (h.fromApp && h.ext == null) "Forget " else "Remove ") + h.title + "?",
            message = when {
                h.ext != null -> "It disconnects. ${h.ext.ownerLabel} can ask again and you are asked first."
                h.fromApp -> "It stops here. The ZalvoTix app hands it over again if it still wants it."
                else -> "Its config is deleted from LibreVPN and it disconnects."
            },
            confirmLabel = if (h.fromApp && h.ext == null) "Forget" else "Remove",
            onConfirm = { confirm = false; model.remove(h); back() },
            onDismiss = { confirm = false },
        )
    }
}

// ----- settings -------------------------------------------------------------

@Composable
internal fun SettingsScreen(model: VpnModel, host: VpnHost, back: () -> Unit) {
    // The context is taken once and shared by the version lookup, the network and diagnostics
    // cards, and the allow store.
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // The installed ZalvoTix app's version, or null when it is not installed.
    val lp = androidx.compose.runtime.remember {
        // getPackageInfo throws when the package is not installed, and runCatching turns that into
        // null. With no remember key, the version is read once while this screen stays composed.
        runCatching { ctx.packageManager.getPackageInfo(org.zalvotix.vpn.core.VpnControl.LP_PKG, 0).versionName }.getOrNull()
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Page {
            Header(title = "Settings", subtitle = "LibreVPN", onBack = back, leading = LpIcons.gear)
            Column(Modifier.weight(1f).verticalScroll(rememberPaneScroll()).padding(16.dp, 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                LpCard { with(SettingsAlwaysOnContent(host)) { Content() } }
                LpCard { with(ThemeChoicesContent(ctx)) { Content() } }
                LpCard { with(BackgroundChoicesContent(ctx)) { Content() } }
                LpCard { VpnRulesCard(model) }

                // Apps allowed to hand networks to LibreVPN; forgetting one drops it
                // from the store.
                val store = androidx.compose.runtime.remember { VpnAllowGate.store(ctx) }
                // allowed is a snapshot of store.all(). The store itself is not observed, so after
                // each remove the list is read again to make the card recompose.
                var allowed by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(store.all()) }
                org.zalvotix.vpn.core.AllowedAppsCard(allowed, onRemove = { pkg ->
                    store.remove(pkg)
                    allowed = store.all()
                })
                // The about card gets the installed version, or null when the app is not
                // installed.
                LpCard { VpnAboutCard(lp, model) }
                LpCard { VpnFooterCard() }
            }
        }
    }
}
