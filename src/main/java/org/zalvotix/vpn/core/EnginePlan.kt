/*
 * What the service must do before it can send networks to the engine, and the signature that
 * tells whether a send would repeat the last one.
 */
package org.zalvotix.vpn.core

import java.security.MessageDigest

object EnginePlan {
    enum class Step { NOTHING, START, START_AND_HAND_TUN, HAND_TUN }

    /**
     * With networks wanted, a dead engine is started (and given the tun when there is one), and a
     * live engine without the tun is handed it. With none wanted, nothing is done.
     */
    fun next(alive: Boolean, hasTun: Boolean, engineHasTun: Boolean, wantNets: Boolean): Step = when {
        !wantNets -> Step.NOTHING
        !alive -> if (hasTun) Step.START_AND_HAND_TUN else Step.START
        hasTun && !engineHasTun -> Step.HAND_TUN
        else -> Step.NOTHING
    }

    /** The underlying network and the request, hashed. */
    fun signature(handle: Long?, requestJson: String): String =
        MessageDigest.getInstance("SHA-256").digest("$handle\n$requestJson".toByteArray())
            .joinToString("") { "%02x".format(it) }
}
