/*
 * Builds the three-group list of ways to add a network. Two device facts decide one greyed-out
 * row, one row's hint line and whether the scan row appears at all. Each call returns new objects,
 * and nothing is cached or read from the device here.
 */
package org.zalvotix.vpn.core

/**
 * The "add a network" list, in plain English: its order, which ways are offered,
 * and when a way is greyed out.
 *
 * The facts that move it are passed in, not read here: whether ZalvoTix is
 * installed and whether there is a way to scan on this device. The lines say
 * what to do when a way is greyed out.
 */
object AddNetwork {
    /**
     * With lpHere false, the first row is disabled and tells the user to install the app first,
     * while the backup row stays enabled with an install hint. With canScan false, the last group
     * holds only the file row.
     */
    fun groups(lpHere: Boolean, canScan: Boolean): List<AddGroup> = listOf(
        AddGroup(
            "Your servers",
            listOf(
                AddEntry(
                    AddWay.ZALVOTIX,
                    "From ZalvoTix",
                    if (lpHere) "Your ZalvoTix servers" else "Install the ZalvoTix app first",
                    NetLogo.ZALVOTIX,
                    lpHere,
                ),
                AddEntry(
                    AddWay.BACKUP_SERVER,
                    "From a Backup Server",
                    if (lpHere) "Pair it in the ZalvoTix app" else "Needs the ZalvoTix app. Tap to install it",
                    NetLogo.BACKUP,
                ),
            ),
        ),
        AddGroup("VPN companies", listOf(AddEntry(AddWay.MULLVAD, "Mullvad", "Sign in with your account number", NetLogo.MULLVAD))),
        AddGroup(
            "Anything else",
            listOf(
                AddEntry(AddWay.WIREGUARD_FILE, "WireGuard file", "Import a .conf file", NetLogo.WIREGUARD),
                if (canScan) AddEntry(AddWay.QR, "Scan a QR code", "From another screen", null) else null,
            ).filterNotNull(),
        ),
    )
}
