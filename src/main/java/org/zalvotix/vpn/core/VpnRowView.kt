package org.zalvotix.vpn.core

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

// Everything one network row needs to draw.

class VpnRowView(
    val id: String,
    /** The row's title. */
    val title: String,
    val line: String,
    val logo: NetLogo,
    val partnerIcon: ImageBitmap? = null,
    val on: Boolean,
    val switchable: Boolean = true,
    val state: VpnState,
    val upSecs: Long = 0L,
    val rx: Long = 0L,
    val tx: Long = 0L,
    val waiting: String? = null,
    val error: String? = null,
    /** Optional tint for the row's line. */
    val lineTint: Color? = null,
)
