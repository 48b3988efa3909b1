/*
 * The answer to "where": whether the server was known, the name of the net it comes out of and the
 * private addresses a probe can target inside it. The no-argument form is the unknown answer.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

@Serializable
data class WhereReply(
    val known: Boolean = false,
    val name: String? = null,
    val targets: List<String> = emptyList(),
)
