package org.zalvotix.vpn.core

/** Whether a caller gets served, or gets the closed door's reply. */
sealed class VpnDoor {
    object Open : VpnDoor()
    class Closed(val reply: ControlReply) : VpnDoor()
}
