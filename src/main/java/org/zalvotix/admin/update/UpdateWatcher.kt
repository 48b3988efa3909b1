/*
 * Checks the feed of [spec] for a newer version and holds it as [offer], a Compose state the
 * banner reads. start and resumed check (one check at a time); take downloads the offer and hands
 * it to the installer; leave drops the offer and hides that version from later checks.
 */
package org.zalvotix.admin.update

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpdateWatcher(
    val spec: UpdateSpec,
    private val host: AndroidUpdateHost,
    private val io: CoroutineDispatcher,
) {
    /** The newer version on offer, or null. */
    var offer: UpdateOffer? by mutableStateOf(null)
        private set

    /** True while take is downloading. */
    var taking: Boolean by mutableStateOf(false)
        private set

    /** Why the last take failed, or null. */
    var failed: String? by mutableStateOf(null)
        private set

    private val own = CoroutineScope(SupervisorJob() + io)
    private var checking: Job? = null

    /** First check, when the banner appears. */
    fun start(scope: CoroutineScope) = check(scope)

    /** Check again, when the window comes back. */
    fun resumed(scope: CoroutineScope) = check(scope)

    @Synchronized
    private fun check(scope: CoroutineScope) {
        if (checking?.isActive == true) return
        checking = scope.launch {
            val read = withContext(io) {
                runCatching { host.fetch(spec.feedUrl) }.getOrNull()
                    ?.let { UpdateOffer.newest(spec, it) to host.left(spec.appId) }
            }
            // When the feed can't be read, what was on offer stays; a hidden version is not offered.
            val (found, left) = read ?: return@launch
            offer = found?.takeIf { it.version != left }
        }
    }

    /** Downloads the offer and opens the installer with it. */
    fun take() {
        val o = offer ?: return
        if (taking) return
        taking = true
        failed = null
        own.launch {
            val r = runCatching {
                val apk = host.download(spec.appId, o) ?: error("The download didn't match.")
                host.install(apk)
            }
            failed = r.exceptionOrNull()?.let { it.message ?: "The update couldn't be downloaded." }
            taking = false
        }
    }

    /** Drops the offer and hides this version. */
    fun leave() {
        val o = offer ?: return
        offer = null
        own.launch { host.leave(spec.appId, o.version) }
    }
}
