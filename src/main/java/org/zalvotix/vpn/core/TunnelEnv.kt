package org.zalvotix.vpn.core

import android.content.Context
import android.content.Intent

/**
 * What the VPN tunnel service and the foreground app each plug into the
 * one engine that turns requests into answers.
 */
interface TunnelEnv {

    /** The state of the running tunnel. */
    fun status(): EngineAnswer?

    /** May the app bring up a tunnel by itself? Consent not yet given is false. */
    fun vpnAllowed(): Boolean

    /** The intent that asks the person for VPN permission. */
    fun consent(context: Context): Intent?

    /** The networks the VPN itself already uses. */
    fun ownRanges(): List<UsedRange>

    /** The tunnels changed. */
    fun changed()

    /** May a configuration the person already approved reconnect
     *  without asking again? */
    fun autoReconnect(): Boolean = true

    /** Tell the person quietly. The default does nothing. */
    fun quiet(text: String) {}
}
