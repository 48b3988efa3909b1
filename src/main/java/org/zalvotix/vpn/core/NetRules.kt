/*
 * Decides whether a tunnel may come up on the current network, using a NetRule of switched-on link
 * type names plus a Wi-Fi never list. current picks the link to judge, allows tests it, and
 * sameLink checks a held reading still matches. The editing methods return copies, so callers must
 * keep the result.
 */
package org.zalvotix.vpn.core

/**
 * Pure decision logic for the per-network guard (no Android deps so it's
 * unit-testable off-device).
 */
object NetRules {

    /** Whether [now] is still the same local network [held] was read on (any type or SSID change fails). */
    fun sameLink(held: LinkEnv, now: LinkEnv): Boolean =
        held.type == now.type && held.ssid == now.ssid

    /**
     * The out-of-the-box rule when the guard is switched ON.
     * - Mullvad guard: Wi-Fi + mobile, no exceptions.
     * - Otherwise: the rule's own defaults.
     */
    fun default(mullvad: Boolean): NetRule =
        if (mullvad) NetRule(on = listOf(LinkType.WIFI.name, LinkType.MOBILE.name))
        else NetRule()

    /**
     * Ignores case and surrounding spaces, so " Home" and "home" match.
     */
    private fun String.same(o: String) = trim().equals(o.trim(), ignoreCase = true)

    /**
     * Whether the guard should permit a tunnel up on [env]: the link type must be switched on,
     * and a Wi-Fi network must not be on the never list.
     */
    fun allows(rule: NetRule, env: LinkEnv): Boolean {
        // A null type counts as offline and is permitted.
        val t = env.type ?: return true          // offline ⇒ nothing to rule out
        if (t.name !in rule.on) return false     // this link type is switched off
        // A Wi-Fi link with no SSID passes, since only a named network can hit the never list.
        if (t == LinkType.WIFI && env.ssid != null && rule.wifiNever.any { it.same(env.ssid) }) return false
        return true
    }

    /**
     * The link to evaluate from all seen networks: validated ones first, then by link type order.
     */
    fun current(seen: List<LinkSeen>): LinkSeen? = seen.sortedWith(
        compareByDescending<LinkSeen> { it.validated }
            .thenBy { it.type.ordinal }
    ).firstOrNull()

    /** Switch a link type (Wi-Fi/Mobile) on or off in the rule. */
    fun toggle(rule: NetRule, t: LinkType): NetRule {
        // With on = [WIFI], toggling WIFI gives [] and toggling MOBILE gives [WIFI, MOBILE].
        val on = if (t.name in rule.on) rule.on - t.name else rule.on + t.name
        return rule.copy(on = on)
    }

    /**
     * Repeated calls with the same name, in any case, add nothing.
     */
    fun never(rule: NetRule, ssid: String): NetRule =
        if (rule.wifiNever.any { it.same(ssid) }) rule else rule.copy(wifiNever = rule.wifiNever + ssid.trim())

    /**
     * Drops every entry matching under the same loose comparison.
     */
    fun allow(rule: NetRule, ssid: String): NetRule =
        rule.copy(wifiNever = rule.wifiNever.filterNot { it.same(ssid) })
}
