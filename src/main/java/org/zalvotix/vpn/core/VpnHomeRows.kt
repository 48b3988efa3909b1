/*
 * Turns a row's link, network rule and view state into display text: waitingWhere names where a
 * row waits, heldBecause explains a switched-off row, and chips builds the chip list from the
 * state, waitingChip and traffic. Every function is stateless and reads only its arguments.
 */
package org.zalvotix.vpn.core

import org.zalvotix.admin.ui.RowChip

// Pure text for the network rows: the waiting line, the reason a row is held
// off, and the chips implied by the row's state, kept apart from the UI so
// they can be checked in plain unit tests.
object VpnHomeRows {

    /**
     * Where the row is waiting, named after the current link: the Wi-Fi's
     * SSID when it is known, otherwise the link type, or "here" when there
     * is no link type.
     */
    fun waitingWhere(env: LinkEnv): String = when (env.type) {
        null -> "here"
        LinkType.ETHERNET -> "on Ethernet"
        // A blank SSID counts as unknown, so an empty name falls back to "on Wi-Fi" rather than
        // "on ".
        LinkType.WIFI -> env.ssid?.takeIf { it.isNotBlank() }?.let { "on $it" } ?: "on Wi-Fi"
        LinkType.MOBILE -> "on mobile data"
    }

    /**
     * Why the row is switched off, as a short sentence built from the rule's
     * link types and the current link.
     */
    fun heldBecause(rule: NetRule, env: LinkEnv): String {
        // On a named Wi-Fi that the rule covers, name that network.
        val ssid = env.ssid?.takeIf { !it.isNullOrBlank() }
        // Link types are matched by enum name, so rule.on must hold strings such as "WIFI".
        if (env.type == LinkType.WIFI && rule.on.contains(LinkType.WIFI.name) && ssid != null) {
            return "Off on $ssid"
        }
        val names = listOf(
            LinkType.ETHERNET to "Ethernet",
            LinkType.WIFI to "Wi-Fi",
            LinkType.MOBILE to "mobile data",
        ).filter { rule.on.contains(it.first.name) }.map { it.second }
        // Example: a rule on ETHERNET and MOBILE gives "Ethernet and mobile data only"; all three
        // give "Ethernet, Wi-Fi and mobile data only".
        return when (names.size) {
            0 -> "Off everywhere"
            1 -> names[0].replaceFirstChar { it.uppercase() } + " only"
            else -> (names.dropLast(1).joinToString(", ") + " and " + names.last())
                .replaceFirstChar { it.uppercase() } + " only"
        }
    }

    /**
     * The down/up traffic line.
     */
    fun traffic(rx: Long, tx: Long): String =
        "\u2193 ${NetFormat.bytes(rx)}  \u2191 ${NetFormat.bytes(tx)}"

    /**
     * The chips a row carries: a single waiting chip while the row waits and
     * is not connected; otherwise the state chip, plus uptime (when known)
     * and traffic for a connected row.
     */
    fun chips(r: VpnRowView): List<RowChip> {
        // A waiting row shows only where it waits.
        if (r.waiting != null && r.state != VpnState.CONNECTED) {
            // A connected row skips this branch even with waiting set, so it falls through to the
            // state chip.
            return listOf(RowChip(ChipKind.WAITING, waitingChip(r.waiting)))
        }
        val out = mutableListOf(RowChip(ChipKind.STATE, r.state.label))
        if (r.state == VpnState.CONNECTED) {
            // Uptime is left out at zero seconds, but a connected row always gets a traffic chip,
            // even at zero bytes.
            if (r.upSecs > 0) out += RowChip(ChipKind.UP, VpnUptime.connectedFor(r.upSecs))
            out += RowChip(ChipKind.TRAFFIC, traffic(r.rx, r.tx))
        }
        return out
    }

    /**
     * What the waiting chip shows: the place as given, e.g. the result of
     * [waitingWhere].
     */
    fun waitingChip(where: String): String = where
}
