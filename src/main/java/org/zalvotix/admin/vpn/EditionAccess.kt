/*
 * The policy for other builds that call the VPN. judge pins the caller to one package and its
 * signing certificates, then: the stock package with the stock certificate is Stock; a package
 * on the allowed list that still carries the certificate it was allowed with is Allowed; a caller
 * that can't be pinned down, or that bears the stock package name without the stock certificate,
 * is Refused and never reviewed; anyone else is Unknown, with the candidate to review and whether
 * to ask. allow and remove compute the list that a store then keeps.
 */
package org.zalvotix.admin.vpn

import java.util.Locale

object EditionAccess {

    sealed class Verdict {
        object Stock : Verdict()
        class Allowed(val app: AllowedApp) : Verdict()
        object Refused : Verdict()
        /** [ask]: put [who] in review. */
        class Unknown(val ask: Boolean, val who: Candidate) : Verdict()
    }

    fun judge(
        callingPackage: String?,
        uid: Int,
        facts: CallerFacts,
        allowed: List<AllowedApp>,
        declared: EditionWire.Declared,
        stockPkg: String,
        stockCert: String,
        labelOf: (String) -> String?,
    ): Verdict {
        val pkg = callingPackage?.takeIf { it.isNotBlank() } ?: return Verdict.Refused
        // The named package must really run under the calling uid.
        if (pkg !in facts.packagesForUid(uid)) return Verdict.Refused
        // Sorted so the fingerprint recorded for a multi-signer package is stable.
        val certs = facts.certsOf(pkg).map { it.lowercase(Locale.ROOT) }.sorted()
        if (certs.isEmpty()) return Verdict.Refused
        if (pkg == stockPkg) {
            return if (stockCert.isNotEmpty() && stockCert.lowercase(Locale.ROOT) in certs) Verdict.Stock
            else Verdict.Refused
        }
        allowed.firstOrNull { it.key == pkg && it.fingerprint.lowercase(Locale.ROOT) in certs }
            ?.let { return Verdict.Allowed(it) }
        val name = labelOf(pkg)?.takeIf { it.isNotBlank() } ?: declared.name ?: pkg
        return Verdict.Unknown(declared.ask, Candidate(pkg, certs.first(), name))
    }

    /** [list] with [c] allowed from [now]; an earlier entry for the same package is replaced. */
    fun allow(list: List<AllowedApp>, c: Candidate, now: Long): List<AllowedApp> =
        list.filterNot { it.key == c.key } + AllowedApp(c.key, c.name, c.fingerprint.lowercase(Locale.ROOT), now)

    /** [list] without the entry for [key]. */
    fun remove(list: List<AllowedApp>, key: String): List<AllowedApp> = list.filterNot { it.key == key }

    /** The first and last eight hex digits, e.g. "d8027456…554ac1df"; short ones whole. */
    fun shortFingerprint(fp: String): String {
        val hex = fp.replace(":", "").lowercase(Locale.ROOT)
        return if (hex.length <= 16) hex else hex.take(8) + "…" + hex.takeLast(8)
    }
}
