/*
 * Pairs a title string with a NetSpec and has no logic of its own.
 */
package org.zalvotix.vpn.core

class WhereNet(
    val title: String,
    val spec: NetSpec
)
