package org.zalvotix.vpn.core

/** An occupied subnet and its owner. */
class UsedRange(
    val owner: String?,
    val range: String,
)
