/*
 * The closed set of screens; only Detail carries an id.
 */
package org.zalvotix.vpn

sealed class VScreen {
    object Home : VScreen()
    class Detail(val id: String) : VScreen()
    object Add : VScreen()
    object AddMullvad : VScreen()
    object Settings : VScreen()
}
