package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/** What the app says about one of its networks: its name, kind and mode. */
@Serializable
data class NetInfo(
    val title: String? = null,
    val kind: String? = null,
    val mode: String? = null,
)
