/*
 * Draws the VPN app, choosing one screen from remembered local state while keeping an import flag
 * and the text handed to the add page. Model state also drives navigation: a set openNetwork jumps
 * to its detail screen, and a non-null mullvad flow forces the Mullvad screen. A notice shows a
 * bottom snackbar that clears itself, and the import and picker dialogs are drawn over everything.
 */
package org.zalvotix.vpn

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay
import org.zalvotix.admin.ui.AppSnackbar
import org.zalvotix.admin.ui.AppVisibility
import org.zalvotix.vpn.core.AddNetworkPage
import org.zalvotix.vpn.core.AddWay
import org.zalvotix.vpn.core.MullvadAddScreen

// Content of the VPN app: screen navigation, the notice snackbar and the import and picker dialogs.
internal class VpnAppContent(
  private val model: VpnModel,
  private val host: VpnHost,
) {
  @Composable
  fun BoxScope.Content() {
    var screen by remember { mutableStateOf<VScreen>(VScreen.Home) }
    var importing by remember { mutableStateOf(false) }
    // Text shown on the add page; it is reset each time Add is entered from Home.
    var scannedText by remember { mutableStateOf<String?>(null) }
    // follow the app's visibility
    LaunchedEffect(AppVisibility.visible) {
      if (AppVisibility.visible) model.onForeground() else model.onBackground()
    }
    // an opened network jumps to its detail screen
    LaunchedEffect(model.openNetwork) {
      val id = model.openNetwork
      if (id != null) {
        screen = VScreen.Detail(id)
        // Clearing the id after navigating lets the same network open again later, since the
        // effect is keyed on the value.
        model.openNetwork = null
      }
    }
    BackHandler(enabled = screen !is VScreen.Home) {
      // On AddMullvad this leaves the screen unchanged, so back there is left to the Mullvad
      // handler below.
      screen = if (screen is VScreen.Settings || screen is VScreen.Detail || screen is VScreen.Add) VScreen.Home else screen
    }
    // keep the screen in step with the Mullvad flow in both directions
    val mullvad = model.mullvad
    // These checks run during composition, so the screen switch lands in the same pass that sees
    // the flow change.
    if (mullvad != null && screen !is VScreen.AddMullvad) screen = VScreen.AddMullvad
    if (mullvad == null && screen is VScreen.AddMullvad) screen = VScreen.Home
    BackHandler(enabled = screen is VScreen.AddMullvad) {
      // The flow's own back step goes first; once it reports nothing to go back to, dropping the
      // flow sends the screen Home.
      if (mullvad == null || !mullvad.back()) model.mullvad = null
    }
    when (val open = screen) {
      is VScreen.AddMullvad -> mullvad?.let { ma -> MullvadAddScreen(ma) { model.mullvad = null } }
      is VScreen.Home -> HomeScreen(model, host, open = { id -> screen = VScreen.Detail(id) },
        settings = { screen = VScreen.Settings }, add = { scannedText = null; screen = VScreen.Add }
      )
      is VScreen.Detail -> DetailScreen(model, host, open.id) { screen = VScreen.Home }
      is VScreen.Settings -> SettingsScreen(model, host) { screen = VScreen.Home }
      is VScreen.Add -> AddNetworkPage(
        model.lpHere, true, scannedText,
        back = { screen = VScreen.Home },
        pick = { way -> when (way) {
          AddWay.MULLVAD -> model.openMullvad()
          AddWay.ZALVOTIX -> { screen = VScreen.Home; model.openPicker() }
          // Without ZalvoTix present this offers to install it and returns home; otherwise any
          // returned text appears on the add page.
          AddWay.BACKUP_SERVER -> if (!model.lpHere) { host.installZalvoTix(); screen = VScreen.Home } else { host.addBackupServer()?.let { scannedText = it } }
          AddWay.WIREGUARD_FILE -> { screen = VScreen.Home; importing = true }
          // A null import result ends on Home, while returned text stays on the add page.
          AddWay.QR -> host.scanQr { t -> if (t != null) { val problem = model.importScan(t); if (problem == null) screen = VScreen.Home else scannedText = problem } }
        } },
      )
    }
    model.notice?.let { n ->
      LaunchedEffect(n) { delay(2800); model.notice = null }
      // the snackbar sits at the bottom center over the content
      Box(Modifier.fillMaxSize()) {
        Box(Modifier.align(Alignment.BottomCenter)) { AppSnackbar(n, false) { model.notice = null } }
      }
    }
    if (importing) ImportDialog(model, host) { importing = false }
    if (model.picker) PickerDialog(model, host) { model.picker = false }
  }
}
