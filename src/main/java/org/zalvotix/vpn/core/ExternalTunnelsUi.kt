/*
 * Renders the Compose screens for private networks (tunnels) that other apps register. It provides
 * a tunnel glyph chosen from a hint string, a badge showing the owning app's icon, helpers that
 * map a tunnel state to a tint and a label, and a bottom sheet asking the user to approve adding
 * or changing a tunnel. The sheet keeps no decision state of its own. The caller passes in the
 * request details, the busy and error values and the Allow and Deny callbacks. Both icon spots
 * cache the looked-up app icon per package name with remember, so recomposition does not repeat
 * the load.
 */
package org.zalvotix.vpn.core

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.IconBadge
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpCard
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.NoteLine
import org.zalvotix.admin.ui.OneLine
import org.zalvotix.admin.ui.PillStyle

/** Glyph for a tunnel card, chosen by the tunnel's icon hint. */
fun tunnelIcon(hint: String): ImageVector = when (hint) {
  "server" -> LpIcons.server
  "key" -> LpIcons.key
  "home" -> LpIcons.home
  "cloud" -> LpIcons.cloud
  "globe" -> LpIcons.globe
  "phone" -> LpIcons.phone
  "staff" -> LpIcons.users
  "users" -> LpIcons.users
  else -> LpIcons.shield // unknown values: one safe fallback
}

/**
 * Draws a 40dp round badge for a tunnel owner. When OwnerIcons.load returns null for pkg, which
 * may itself be null, it shows the hint-based glyph from tunnelIcon on a cyan badge instead.
 */
@Composable
private fun OwnerBadge(pkg: String?, hint: String) {
  // Keyed on pkg, so the icon is loaded again only when the package changes, not on every
  // recomposition.
  val icon = remember(pkg) { pkg?.let(OwnerIcons.load) }
  if (icon != null) {
    Image(
      icon,
      null,
      Modifier.size(40.dp).clip(CircleShape),
    )
  } else {
    IconBadge(tunnelIcon(hint), Lp.cyan, 40.dp)
  }
}

/**
 * Uses exact lowercase string matches, so any other value, including unknown or misspelled states,
 * falls to the faint tint.
 */
private fun stateTint(s: String) =
  if (s == "connected") Lp.green
  else if (s == "connecting") Lp.amber
  else Lp.faint

/**
 * The error check runs first, so a tunnel with state "connected" and error "vpn_not_allowed" reads
 * "VPN not allowed". Any other error is ignored, and the label then follows the state alone.
 */
private fun stateLabel(s: TunnelStatus): String = when {
  s.error == "vpn_not_allowed" -> "VPN not allowed"
  s.state == "connected" -> "Connected"
  s.state == "connecting" -> "Connecting"
  else -> "Off"
}

/** Full-screen review shown when another app asks to add or change a
 *  private network. */
@Composable
fun TunnelApproveSheet(
  app: String,
  pkg: String,
  tunnel: String,
  update: Boolean,
  ranges: List<String>,
  domains: List<String>,
  busy: Boolean,
  error: String?,
  onAllow: () -> Unit,
  onDeny: () -> Unit,
) {
  // A translucent black scrim covers the whole screen, and the card is anchored to the bottom
  // edge.
  Box(
    Modifier.fillMaxSize().background(Color(0x99000000)),
    contentAlignment = Alignment.BottomCenter,
  ) {
    // The 560dp cap keeps the sheet from stretching on wide screens. The navigation-bar padding
    // keeps the buttons clear of the system bar.
    Column(
      Modifier
        .fillMaxWidth()
        .widthIn(max = 560.dp)
        .navigationBarsPadding()
        .padding(16.dp),
    ) {
      LpCard {
        // Inner scroll: many ranges/domains can push the card past the
        // screen; scrolling keeps every entry reachable instead of clipping.
        Column(
          Modifier
            .heightIn(max = 520.dp)
            .verticalScroll(rememberScrollState()),
          verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
          Row(verticalAlignment = Alignment.CenterVertically) {
            // The requesting app's icon, else the generic shield.
            val icon = remember(pkg) { OwnerIcons.load(pkg) }
            if (icon != null) {
              Image(
                icon,
                null,
                Modifier.size(36.dp).clip(CircleShape),
              )
            } else {
              IconBadge(LpIcons.shield, Lp.cyan, 36.dp)
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the title and package lines only the row width left after the icon
            // and spacer.
            Column(Modifier.weight(1f)) {
              OneLine(
                if (update) "Change a private network" else "Add a private network",
                style = MaterialTheme.typography.titleMedium,
              )
              // Shows the raw package name under the title, so the user sees which package is
              // making the request, not just its display name.
              OneLine(pkg, style = MaterialTheme.typography.bodySmall, color = Lp.faint)
            }
          }
          Text(
            if (update) "$app wants to change its private network: $tunnel. It would " +
              "reach more than you allowed before. Allow?"
            else "$app wants to add a private network: $tunnel. Allow?",
            color = Lp.strong,
            style = MaterialTheme.typography.bodyMedium,
          )
          Text(
            "What changes",
            color = Lp.faint,
            style = MaterialTheme.typography.bodySmall,
          )
          Column {
            // Entries are added in a fixed order: routed ranges always, the name-lookup entry only
            // when domains is non-empty, and the control note always. That gives two or three
            // rows, for example three when domains is ["corp.example"].
            val entries = buildList {
              add(
                LpIcons.shield to "Only traffic to this network's addresses (" +
                  "${ranges.joinToString(", ")}) goes through it. Everything else uses " +
                  "your normal connection.",
              )
              if (domains.isNotEmpty()) {
                add(
                  LpIcons.globe to "Names ending in ${domains.joinToString(", ")} are looked " +
                    "up inside it. All other lookups stay as they are.",
                )
              }
              add(
                LpIcons.lock to "$app can change or remove it. You can remove it on the " +
                  "Networks page at any time.",
              )
            }
            // Each entry is a Pair, destructured into icon and text, and EntryBox gets true only
            // for the first one.
            entries.forEachIndexed { i, (icon, text) ->
              EntryBox(i == 0) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                  Icon(icon, null, tint = Lp.faint)
                  Spacer(Modifier.width(12.dp))
                  Text(text, color = Lp.strong, style = MaterialTheme.typography.bodySmall)
                }
              }
            }
          }
          // The warning line appears only while error is non-null. It sits just above the buttons,
          // so it is seen before retrying.
          error?.let { NoteLine(it, Lp.red, LpIcons.warn) }
          // While busy is true, both buttons are disabled and Allow reads "Allowing…", so the user
          // cannot send a second decision while one is being applied.
          ButtonRow(
            listOf(
              Btn(
                label = if (busy) "Allowing…" else "Allow",
                icon = LpIcons.check,
                style = PillStyle.POSITIVE,
                enabled = !busy,
                onClick = onAllow,
              ),
              Btn(
                label = "Don't allow",
                icon = LpIcons.x,
                style = PillStyle.OUTLINED,
                enabled = !busy,
                onClick = onDeny,
              ),
            ),
          )
        }
      }
    }
  }
}
