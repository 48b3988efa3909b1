package org.zalvotix.vpn.core

/** A tunnel an app asked for, waiting for the user's approval; [at] in milliseconds. */
internal class PendingTunnel(
    val token: String,
    val update: Boolean,
    val pkg: String,
    val cert: String,
    val label: String,
    val fields: Clean,
    val at: Long,
)
