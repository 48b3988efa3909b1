/*
 * A single process-wide slot for the update watcher, null until set.
 */
package org.zalvotix.vpn.core

import org.zalvotix.admin.update.UpdateWatcher

// Holds the update watcher set by the caller.
object VpnUpdates {
    /**
     * Volatile, so a write from one thread is seen by reads on others.
     */
    @Volatile
    var watcher: UpdateWatcher? = null
}
