/*
 * Shows an icon button sized to 40dp or minTouch, whichever is larger, and adds an optional plate
 * from iconPlate.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Icon button whose touch target is at least 40dp or the platform minimum, whichever is larger.
 */
@Composable
fun TouchIconButton(onClick: () -> Unit, content: @Composable () -> Unit) {
    val plate = iconPlate()
    val modifier = Modifier.size(maxOf(40.dp, minTouch))
    // When the plate is null, only the size applies; otherwise the plate's modifier is chained
    // after the size.
    IconButton(onClick = onClick, modifier = if (plate != null) modifier.then(plate.modifier) else modifier) {
        PlateInk(plate, content)
    }
}
