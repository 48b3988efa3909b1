/*
 * Gets the products for the held tunnel from serverProducts and passes them to ServerMark at a
 * fixed 44 dp size.
 */
package org.zalvotix.vpn

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.ServerMark

/** Hero mark of the detail header: the server mark ([ServerMark]) for this tunnel. */
@Composable
internal fun VpnDetailMark(held: VpnCore.Held) {
    ServerMark(serverProducts(held), size = 44.dp)
}
