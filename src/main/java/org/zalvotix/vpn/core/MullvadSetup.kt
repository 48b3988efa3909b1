/*
 * Turns a Mullvad relay list and an account device into WireGuard settings. Relays are grouped and
 * ordered by country. A relay is picked either statically or by round-trip time measured over a
 * bounded sample. The result is rendered as config text. conf and withBlockers both get DNS from
 * dnsFor, so blocker sums match when an existing config is rewritten. The functions keep no state
 * between calls.
 */
package org.zalvotix.vpn.core

/**
 * Building Mullvad's WireGuard config, DNS blockers, and country/server listings.
 */
object MullvadSetup {

    /**
     * DNS content blockers and their flag bits.
     * Sum of the chosen bits → DNS = 100.64.0.<sum>; none chosen → the gateway DNS.
     */
    val BLOCKERS = listOf(
        "ads" to 1, "trackers" to 2, "malware" to 4,
        "adult" to 8, "gambling" to 16, "social" to 32
    )

    /** DNS IP with a content-blocking flag added to the LAN IP */
    fun dnsFor(block: Collection<String>, gateway: String = "10.64.0.1"): String {
        // Only names listed in BLOCKERS count, each once: {"ads","malware","bogus"} sums 1 + 4 =
        // 5, giving 100.64.0.5.
        val flag = BLOCKERS.filter { it.first in block }.sumOf { it.second }
        // An empty or all-unknown set sums to 0 and falls back to the gateway.
        return if (flag == 0) gateway else "100.64.0.$flag"
    }

    /** Relay listing by country */
    fun countries(list: List<MvRelay>): List<MvCountry> =
        list.groupBy { it.countryCode }
            .map { (code, list) -> MvCountry(code, list.first().country, list.size) }
            .sortedBy { it.name }

    /** Relays in a country, by city and then hostname */
    fun inCountry(list: List<MvRelay>, code: String): List<MvRelay> =
        list.filter { it.countryCode == code }
            .sortedWith(compareBy({ it.city }, { it.hostname }))

    /** The suggested relay in a country: owned servers first, then by hostname. */
    fun suggested(list: List<MvRelay>, code: String): MvRelay? =
        inCountry(list, code)
            .sortedWith(compareByDescending<MvRelay> { it.owned }.thenBy { it.hostname })
            .firstOrNull()

    /**
     * A fixed spread of relays drawn evenly by hostname, so the sample is deterministic for a
     * given relay list and the RTT measurement stays bounded instead of probing every relay.
     */
    fun sample(relays: List<MvRelay>, n: Int): List<MvRelay> {
        val sorted = relays.sortedBy { it.hostname }
        if (sorted.size <= n) return sorted                      // small country → probe them all
        // With 20 relays and n = 8, integer division picks indices 0, 2, 5, 7, 10, 12, 15, 17.
        return (0 until n).map { sorted[it * sorted.size / n] } // evenly spaced, deterministic
    }

    /**
     * "Fastest in country": the sampled relay with the lowest measured RTT; if nothing answers
     * we fall back to [suggested]. The probe is injected so the selection logic is testable.
     */
    fun fastest(list: List<MvRelay>, code: String, probe: MvProbe,
                sampleSize: Int = 8): MvRelay? {
        val local = inCountry(list, code)
        // Null comes back only for a country with no relays; past this point suggested cannot be
        // null.
        if (local.isEmpty()) return null
        val sample = sample(local, sampleSize)
        // A probe failure (e.g. no network) must not crash the whole selection — it just means
        // nothing answered, so fall through to the static recommendation.
        val rtts = runCatching { probe.rtts(sample) }.getOrElse { emptyMap() }
        // Only relays the probe reported count; ties in RTT go to the lower hostname.
        return sample.filter { rtts.containsKey(it.hostname) }
            .minWithOrNull(compareBy<MvRelay> { rtts.getValue(it.hostname) }.thenBy { it.hostname })
            ?: suggested(list, code)
    }

    /** Full WireGuard config for a device + relay */
    @Suppress("LongParameterList")
    fun conf(
        privateKey: String, dev: MvDevice, relay: MvRelay,
        list: MvRelayList, block: Collection<String> = emptyList()
    ): String = buildString {
        appendLine("[Interface]")
        appendLine("PrivateKey = $privateKey")
        // ipv6 is optional, so a device without one lists just its IPv4 address.
        appendLine("Address = ${listOfNotNull(dev.ipv4, dev.ipv6).joinToString(", ")}")
        // Falls back to the relay list's gateway rather than dnsFor's default.
        appendLine("DNS = ${dnsFor(block, list.gateway4)}")
        appendLine("MTU = 1380")
        appendLine()
        appendLine("[Peer]")
        appendLine("PublicKey = ${relay.publicKey}")
        appendLine("AllowedIPs = 0.0.0.0/0, ::/0")   // full tunnel, everything via VPN
        appendLine("Endpoint = ${relay.ip}:${list.port}")
        appendLine("PersistentKeepalive = 25")
    }

    /** Rewrite the DNS line in an existing conf (when blockers change) */
    fun withBlockers(conf: String, block: Collection<String>,
                     gateway: String = "10.64.0.1"): String {
        val dns = dnsFor(block, gateway)
        // lines() splits on any line break, so rejoining with \n turns CRLF into LF; every line
        // starting with DNS and containing = is replaced.
        return conf.lines().joinToString("\n") { line ->
            if (line.trim().startsWith("DNS", ignoreCase = true) && line.contains("="))
                "DNS = $dns" else line
        }
    }

    /** Profile id/name for a Mullvad tunnel */
    const val ID_PREFIX = "mullvad"
    fun id(taken: Set<String>): String {
        if (ID_PREFIX !in taken) return ID_PREFIX
        // Tries mullvad-2 through mullvad-99 in order; if all are taken, first throws
        // NoSuchElementException.
        return (2..99).map { "$ID_PREFIX-$it" }.first { it !in taken }
    }

    /**
     * Matches every id that id() produces, plus any other id beginning with mullvad-.
     */
    fun isMullvad(id: String) = id == ID_PREFIX || id.startsWith("$ID_PREFIX-")
}
