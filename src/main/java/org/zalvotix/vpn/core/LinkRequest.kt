package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/** A request to the ZalvoTix app's link provider. */
@Serializable
data class LinkRequest(val serverId: String? = null)
