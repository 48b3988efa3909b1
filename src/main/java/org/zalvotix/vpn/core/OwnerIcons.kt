/*
 * Holds a replaceable avatar loader that maps a package name to an image, yielding null until assigned.
 */
package org.zalvotix.vpn.core

import androidx.compose.ui.graphics.ImageBitmap

/** Bridge to the owner avatars; the UI wires the loader, the default loads nothing. */
object OwnerIcons {
    var load: (pkg: String) -> ImageBitmap? = { null }
}
