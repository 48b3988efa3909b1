/*
 * Checks text from a QR scan step by step. It refuses empty text, text without an interface
 * header, text the parser rejects and a config without a valid private key, each with a fixed
 * message. Text that passes comes back trimmed and ending in a newline. freeName picks a tunnel
 * name not already taken.
 */
package org.zalvotix.vpn.core

object WgQrImport {
    const val NOTHING = "No QR code was read."
    const val NOT_WIREGUARD = "That QR code is not a WireGuard config."
    const val NO_KEY = "That WireGuard config has no private key, so it can't be used."

    /**
     * Take the words a QR scanner read and say what they are.
     */
    fun read(text: String?): WgScan {
        val trimmed = text?.trim().orEmpty()
        if (trimmed.isEmpty()) return WgScan.Refused(NOTHING)

        // The interface block is what makes a config one.
        if (!trimmed.contains("[Interface]", ignoreCase = true))
            return WgScan.Refused(NOT_WIREGUARD)

        val conf = WgConfFile.parse(trimmed) ?: return WgScan.Refused(NOT_WIREGUARD)

        // The key is null both when it is missing and when Wg.validKey rejected it during parsing.
        if (conf.privateKey == null) return WgScan.Refused(NO_KEY)

        return WgScan.Config(if (trimmed.endsWith("\n")) trimmed else "$trimmed\n")
    }

    /**
     * A name for the imported tunnel that isn't already in [taken], compared
     * without regard to case.
     */
    fun freeName(taken: Collection<String>, base: String = "WireGuard"): String {
        val used = taken.map { it.trim().lowercase() }.toSet()
        if (base.lowercase() !in used) return base
        // Tries "WireGuard 2" up to "WireGuard 99"; if all of them are taken, first throws
        // NoSuchElementException.
        return (2..99).map { "$base $it" }.first { it.lowercase() !in used }
    }
}
