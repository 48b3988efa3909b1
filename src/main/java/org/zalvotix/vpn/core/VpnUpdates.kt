/*
 * A single process-wide slot for the update watcher, null until set.
 */
package org.zalvotix.vpn.core

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalWindowInfo
import org.zalvotix.admin.ui.UpdateBanner
import org.zalvotix.admin.update.UpdateWatcher

// Holds the update watcher set by the caller.
object VpnUpdates {
    /**
     * Volatile, so a write from one thread is seen by reads on others.
     */
    @Volatile
    var watcher: UpdateWatcher? = null
}

/**
 * The VPN build's update banner. It reuses the admin's update watcher and
 * [UpdateBanner]. Without a watcher it renders nothing.
 */
@Composable
fun VpnUpdateStrip() {
    val w = VpnUpdates.watcher ?: return
    val scope = rememberCoroutineScope()
    LaunchedEffect(w) { w.start(scope) }
    // Check again whenever the window regains focus; this also fires on the
    // first composition if the window is already focused.
    val focused = LocalWindowInfo.current.isWindowFocused
    LaunchedEffect(focused) { if (focused) w.resumed(scope) }
    if (w.offer != null) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            UpdateBanner(w)
        }
    }
}
