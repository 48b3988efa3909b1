/*
 * Serializable record that names a network with an id, a title and a NetSpec.
 */
package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

@Serializable
data class LinkedNet(
    val id: String,
    val title: String, // human label
    val spec: NetSpec,
)
