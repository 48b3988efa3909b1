/*
 * Gatekeeps VPN control calls from other apps. check runs EditionAccess.judge over the caller's
 * package, uid, facts, the allowed list from store and the parsed argument, then maps the verdict
 * to an open or closed VpnDoor. An unknown caller whose verdict asks for review gets a token from
 * pending. question, allow and notNow then peek at, accept or decline that token, so they only act
 * on a token that check handed out. allow writes to store only after re-checking the candidate's
 * signing certificate.
 */
package org.zalvotix.vpn.core

import java.util.Locale
import org.zalvotix.admin.vpn.Candidate
import org.zalvotix.admin.vpn.EditionAccess
import org.zalvotix.admin.vpn.EditionWire
import org.zalvotix.admin.vpn.PendingAllows

/**
 * Decides whether a build of **another application** may touch the
 * VPN, and keeps the pending requests that wait for the caretaker.
 *
 * Every caller is checked with `EditionAccess.judge` against the
 * allowed-apps list kept in [store] and the stock package and
 * certificate.
 *
 * A caller outside the list may be recorded in review rather than
 * silently refused, so the caretaker can let that build reach in
 * from then on.
 *
 * A declared refusal is a refusal and nothing more: it is never
 * put in review.
 */
class VpnEditionDoor(
    private val store: AllowedStore,
    val pending: PendingAllows,
    private val stockPkg: String,
    private val stockCert: String,
) {

    /**
     * [VpnDoor.Open] for the stock edition and for an allowed caller,
     * a closed door with `refused` for a declared refusal, and a closed
     * door with `not-allowed` for the rest, carrying a review token
     * when the verdict asks for one.
     */
    fun check(
        callingPackage: String?,
        uid: Int,
        facts: CallerFacts,
        arg: String?,
        labelOf: (String) -> String? = { null },
    ): VpnDoor =
        when (val v = EditionAccess.judge(
            callingPackage, uid, Bridge(facts), store.all(), EditionWire.parse(arg),
            stockPkg, stockCert, labelOf,
        )) {
            // Stock and allowed callers get the same open door, with no reply or token attached.
            EditionAccess.Verdict.Stock, is EditionAccess.Verdict.Allowed ->
                VpnDoor.Open
            // Unlike the Unknown branch, this builds no token, so a declared refusal never reaches
            // pending review.
            EditionAccess.Verdict.Refused ->
                VpnDoor.Closed(ControlReply(false, error = "refused"))
            is EditionAccess.Verdict.Unknown -> VpnDoor.Closed(
                ControlReply(
                    false,
                    error = "not-allowed",
                    allowToken = if (v.ask) pending.open(v.who) else null,
                ),
            )
        }

    /** What a pending token stands for, for the prompt that shows it. */
    fun question(token: String?): Candidate? = pending.peek(token)

    /**
     * Grants the pending review for [token]: when the candidate still
     * carries the signing certificate it was seen with, it is recorded
     * allowed. True when it was granted.
     */
    fun allow(token: String?, facts: CallerFacts, now: Long): Boolean {
        // When accept yields no candidate, for example for a null token, nothing is granted and no
        // certificate is looked up.
        val c = pending.accept(token) ?: return false
        // Both sides are lowercased with Locale.ROOT, so fingerprints compare without regard to
        // case on any device locale; "AB:CD" matches "ab:cd".
        val certs = facts.certsOf(c.key).map { it.lowercase(Locale.ROOT) }
        // If the package no longer carries the certificate it was seen with, the grant fails, even
        // though accept has already been called for this token.
        if (!certs.contains(c.fingerprint.lowercase(Locale.ROOT))) return false
        store.allow(c, now)
        return true
    }

    /** Declines the pending review for [token]. */
    fun notNow(token: String?) {
        pending.decline(token)
    }

    /** Adapts this module's [CallerFacts] to the shared one. */
    private class Bridge(val f: CallerFacts) : org.zalvotix.admin.vpn.CallerFacts {
        /**
         * Bridge forwards both calls unchanged, so EditionAccess works from the same facts that
         * allow checks certificates against.
         */
        override fun packagesForUid(uid: Int): List<String> = f.packagesForUid(uid)

        override fun certsOf(pkg: String): Set<String> = f.certsOf(pkg)
    }

}
