/*
 * Answers two questions from the package manager: which packages share a UID, and the SHA-256
 * fingerprints of a package's signing certificates as lowercase hex. Each call queries live, with
 * no caching.
 */
package org.zalvotix.vpn.core

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.security.MessageDigest

/**
 * The facts read from Android for the consent gate: which apps run under a UID, and
 * the SHA-256 digests of their signing certificates. Read live; every failure reads
 * as an empty answer.
 */
class AndroidFacts(private val ctx: Context) : CallerFacts {
    override fun packagesForUid(uid: Int): List<String> = try {
        ctx.packageManager.getPackagesForUid(uid)?.toList() ?: emptyList()
    } catch (e: Exception) {
        emptyList()
    }

    override fun certsOf(pkg: String): Set<String> = try {
        val pm = ctx.packageManager
        val signers: Array<Signature>? =
            // Android 9 and up report the signers through signingInfo; older ones
            // only through the deprecated signatures field.
            if (Build.VERSION.SDK_INT >= 28) {
                // The signingInfo can be null, and then the answer is an empty set.
                val si = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
                si?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures
            }
        // Each certificate's encoded bytes are hashed separately, and each byte is printed as two
        // hex digits. A 32-byte digest therefore becomes a 64-character string, and duplicate
        // fingerprints collapse in the set.
        signers?.map { sig ->
            MessageDigest.getInstance("SHA-256")
                .digest(sig.toByteArray()).joinToString("") { "%02x".format(it) }
        }?.toSet() ?: emptySet()
    } catch (e: Exception) {
        emptySet()
    }
}
