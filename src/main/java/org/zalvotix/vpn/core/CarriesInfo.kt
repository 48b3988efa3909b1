/*
 * Holds one composable lambda that draws the info button for the carries header. It explains that
 * a network carries only its own server, and that everything else stays on the normal connection
 * unless all traffic is switched on.
 */
package org.zalvotix.vpn.core

import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.InfoButton

/**
 * The info button beside the "What this network carries" header.
 */
internal object CarriesInfo {

    @JvmField
    internal val button: @Composable () -> Unit = @Composable {
        InfoButton(
            "What this network carries",
            "A server's network carries only that server: its private network, " +
                "its own addresses and the names it answers. Everything else, your " +
                "normal connection and your normal DNS, stays as it is. Only " +
                "\"Use for all my internet\" changes that, and it is off unless you " +
                "switch it on.",
        )
    }
}
