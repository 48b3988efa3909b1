/*
 * Holds a replaceable avatar loader that maps a path to an image, yielding null until assigned.
 */
package org.zalvotix.vpn.core

import androidx.compose.ui.graphics.ImageBitmap

/** Bridge to the owner avatars; the UI wires the loader, the default loads nothing. */
object OwnerIcons {
    var load: (path: String) -> ImageBitmap? = { null }
}
