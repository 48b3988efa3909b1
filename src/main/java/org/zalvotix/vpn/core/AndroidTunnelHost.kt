/*
 * Adapts Android and the tunnel service's callbacks to the TunnelHost interface. Package and
 * certificate lookups go to one AndroidFacts instance. Most service callbacks are wrapped so that
 * a failure turns into a fallback value. changed is the one callback passed straight through.
 */
package org.zalvotix.vpn.core

import android.content.Context
import java.security.SecureRandom

/**
 * The Android [TunnelHost]: package facts from [AndroidFacts], cleaned app labels,
 * random tokens, and the service's [TunnelEnv] callbacks.
 */
internal class AndroidTunnelHost(
    private val ctx: Context,
    private val env: TunnelEnv,
) : TunnelHost {
    private val facts = AndroidFacts(ctx)
    private val random = SecureRandom()

    override fun packagesOf(uid: Int): List<String> = facts.packagesForUid(uid)
    override fun certsOf(pkg: String): Set<String> = facts.certsOf(pkg)

    override fun isZalvoTix(pkg: String): Boolean = VpnLink.isZalvoTix(pkg, facts)

    override fun labelOf(pkg: String): String {
        // The installed app's label with control characters removed, trimmed and
        // cut to 40 characters; the package name when there is no usable label.
        val label = runCatching {
            val pm = ctx.packageManager
            pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
        }.getOrNull()
        // A label of "  My App\n" loses the newline and spaces and becomes "My App". An unknown
        // package makes the lookup throw, so it yields an empty string and the package name is
        // returned instead.
        val clean = label?.filterNot { it.isISOControl() }?.trim()?.take(40).orEmpty()
        return clean.ifBlank { pkg }
    }

    // A failure of this read must not break the caller, so an empty list is the floor.
    override fun ownRanges(): List<UsedRange> =
        runCatching { env.ownRanges() }.getOrDefault(emptyList())

    override fun now(): Long = System.currentTimeMillis()
    /**
     * Sixteen random bytes, each written as two lowercase hex digits (negative bytes included, for
     * example -1 gives "ff"), make a 32-character token.
     */
    override fun token(): String = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    override fun changed() = env.changed()
    /**
     * If the service's setting can't be read, reconnecting is assumed to be on.
     */
    override fun autoReconnect(): Boolean = runCatching { env.autoReconnect() }.getOrDefault(true)

    // Failures of the service's log sink are swallowed.
    override fun quiet(text: String) = runCatching { env.quiet(text) }.let {}
}
