/*
 * Pure helpers, with no Android code, that turn the app's nets, linked server nets and the user's
 * own WireGuard configs into one list of tunnel specs, and read each net's status as a VpnState.
 * ownSpec parses a raw config, cleans each peer's AllowedIPs through ownAllowed, then applies the
 * DNS route, keep-alive floor, entry-relay port and MTU cap in that order. running and effective
 * merge the sources, dropping linked and own nets whose id is already among the kept app nets. The
 * object holds no state, so calls may come in any order.
 */
package org.zalvotix.vpn.core

/**
 * Alle netten als één VPN zien, en elk eigen netwerk als wijkje binnen dat
 * ene VPN. Pure stukken, zonder Android.
 */
object VpnHolding {

    /** Voorvoegsel van de id's van eigen netten. */
    private const val OWN_PREFIX = "own-"

    /** Keep-alive die peers van een Mullvad-net minimaal krijgen als de aanroeper erom vraagt. */
    const val PHONE_MULLVAD_KEEPALIVE = 75

    /** Is deze `connecting`-kind een server-lijn? */
    fun isServerKind(kind: String): Boolean =
        kind == "server" || kind == "backup"

    /** De naam van de server-lijn die bij een `connecting`-kind hoort. */
    fun serverLine(kind: String): String =
        if (kind == "backup") "Backup Server" else "Your ZalvoTix server"

    /**
     * Maakt van een tekst een id-deel: kleine letters en cijfers, de rest
     * wordt '-', hoogstens 34 tekens en nooit leeg.
     */
    fun slug(s: String): String =
        s.lowercase().map { c -> if (c in 'a'..'z' || c in '0'..'9') c else '-' }
            .joinToString("").replace(Regex("-+"), "-").trim('-').take(34)
            .ifEmpty { "x" }

    /** Een nieuw own-netwerk-id op basis van de naam, botsingenvrij. */
    fun newOwnId(name: String, taken: Set<String>): String {
        // slug never returns empty, so base always has text after the prefix; "Home VPN" gives
        // "own-home-vpn".
        val base = "$OWN_PREFIX${slug(name)}"
        if (base !in taken) return base
        // Suffixes -2 to -99 are tried in order; if all are taken, first throws
        // NoSuchElementException.
        return (2..99).map { "$base-$it" }.first { it !in taken }
    }

    /** De net-id van een aangesloten server. */
    fun linkedNetId(localId: String): String =
        "srv-${slug(localId)}"

    /**
     * Zet de serverId van elke bekende server in de spec van het aangesloten
     * net dat erbij hoort.
     */
    fun withServerIds(linked: List<LinkedNet>, servers: List<LinkServer>): List<LinkedNet> {
        // Servers with a null or blank serverId are skipped; if two servers map to the same net
        // id, associate keeps the later one.
        val byId = servers.filter { !it.serverId.isNullOrBlank() }
            .associate { linkedNetId(it.id) to it.serverId!!.trim() }
        return linked.map { ln ->
            val sid = byId[ln.id] ?: return@map ln
            // A net whose serverId already matches is returned as the same instance; nets with no
            // matching server pass through unchanged.
            if (ln.spec.serverId == sid) ln else ln.copy(spec = ln.spec.copy(serverId = sid))
        }
    }

    fun isOwn(id: String) = id.startsWith(OWN_PREFIX)

    /**
     * Maak een OwnNet (ruwe configtekst plus naam) tot een tunnel-NetSpec.
     * Geeft null als de config niet te lezen is of geen private key heeft.
     */
    fun ownSpec(o: OwnNet, localStays: Boolean = true,
                mullvadKeepalive: Int? = null): NetSpec? {
        // A config that can't be parsed, or has no private key, yields null for the whole spec.
        val f = WgConfFile.parse(o.conf) ?: return null
        val priv = f.privateKey ?: return null
        // De DNS-server uit de config geldt alleen bij een volledige tunnel.
        val dns = f.dns.firstOrNull()?.takeIf { f.fullTunnel }
            ?.let { NetDnsSpec(listOf(it), fullTunnel = true) }
        // The full-tunnel flag is passed to NetSpec on its own, next to dns, which is only set for
        // full tunnels.
        val fullTunnel = f.fullTunnel
        var peers = f.peers.map { p ->
            p.copy(allowedIps = ownAllowed(f, localStays, p.allowedIps))
        }
        if (dns != null) peers = peers.map { p ->
            // Alleen toevoegen als geen AllowedIPs-regel de resolver al dekt.
            val d = Prefix.parse(dns.servers[0]) ?: return@map p
            if (p.allowedIps.none { a -> Prefix.parse(a)?.contains(d) == true })
                p.copy(allowedIps = p.allowedIps +
                    "${dns.servers[0]}/${if (d.v6) 128 else 32}")
            else p
        }
        // Een positieve keep-alive onder het gevraagde minimum wordt opgetrokken.
        if (mullvadKeepalive != null && o.mullvad != null) peers = peers.map { p ->
            if (p.keepalive in 1 until mullvadKeepalive) p.copy(keepalive = mullvadKeepalive)
            else p
        }
        // The plan exists only when opts are present and active; when it is null, the endpoint and
        // MTU steps below are skipped.
        val mullvad = o.mullvad?.opts?.takeIf { it.active() }?.let { MullvadPlan.engine(it) }
        // Met een entry-relais gaat elke peer naar poort 51820 van hetzelfde adres.
        if (mullvad?.entry != null) peers = peers.map { p ->
            p.copy(endpoint = p.endpoint?.let { "${it.substringBeforeLast(':')}:51820" })
        }
        // Entry, verhulling of automatische opties krijgen een MTU van hoogstens 1280.
        val mtu = if (mullvad != null && (mullvad.entry != null || mullvad.obfs != null ||
                mullvad.auto.isNotEmpty()))
            // A config without an MTU gets min(1420, 1280) = 1280, while a config MTU of 1200
            // stays 1200.
            minOf(f.mtu ?: 1420, 1280)
        else f.mtu
        return NetSpec(o.id, priv, f.addresses, peers, mtu, dns, fullTunnel, mullvad)
    }

    /**
     * AllowedIPs van een peer, opgeschoond. Bij een volledige tunnel waarin
     * het lokale netwerk bereikbaar blijft, worden 0.0.0.0/0 en ::/0
     * vervangen door wat overblijft na aftrek van de lokale bereiken.
     */
    private fun ownAllowed(f: WgConfFile, localStays: Boolean,
                           raw: List<String>): List<String> {
        val given = raw.map(String::trim).filter(String::isNotEmpty)
        // Split tunnels, or tunnels where the local network is not kept, get the cleaned list
        // unchanged.
        if (!f.fullTunnel || !localStays) return given
        val v4 = if ("0.0.0.0/0" in given)
            Prefix.subtract(listOf(Prefix.parse("0.0.0.0/0")!!), Prefix.LOCAL4)
                .map(Prefix::toString) else emptyList()
        val v6 = if ("::/0" in given)
            Prefix.subtract(listOf(Prefix.parse("::/0")!!), Prefix.LOCAL6)
                .map(Prefix::toString) else emptyList()
        return (given - setOf("0.0.0.0/0", "::/0")) + v4 + v6
    }

    /** De netten van de app, aangevuld met eigen netten waarvan de id nog niet voorkomt. */
    fun effective(fromApp: List<NetSpec>, own: List<NetSpec>): List<NetSpec> =
        fromApp + own.filterNot { o -> fromApp.any { it.id == o.id } }

    /**
     * Wat er werkelijk draait: de niet uitgezette netten van de app, daarna
     * de niet uitgezette aangesloten netten die de app niet al kent, en de
     * eigen netten.
     */
    fun running(
        fromApp: List<NetSpec>, linked: List<LinkedNet>,
        own: List<NetSpec>, off: Set<String>,
    ): List<NetSpec> {
        // Switched-off app nets are removed before the merge, so a linked or own net with the same
        // id is no longer shadowed by them.
        val dek = fromApp.filterNot { it.id in off }
        val aangesloten = linked.filter { it.id !in off && fromApp.none { a -> a.id == it.id } }
            .map { it.spec }
        // Own nets are not filtered against off here.
        return effective(dek, aangesloten + own)
    }

    /** Statusregels voor gevraagde netten die in LibreVPN zijn uitgezet. */
    fun offStubs(requested: List<NetSpec>, off: Set<String>): List<NetStat> =
        requested.filter { it.id in off }.map {
            // Each requested net in off gets a non-connecting stat with an error, which stateOf
            // reads as CANT_START.
            NetStat(id = it.id, connecting = false,
                error = "Switched off in LibreVPN")
        }

    /** De toestand van een net op tijdstip [now], in seconden. */
    fun stateOf(st: NetStat?, now: Long): VpnState = when {
        st == null                       -> VpnState.OFF           // LibreVPN kent het net niet
        st.connecting                    -> VpnState.CONNECTING
        !st.error.isNullOrBlank()        -> VpnState.CANT_START    // de startpoging mislukte
        // The branch order matters: an error wins over a handshake. With now = 1000, a handshake
        // at 900 is CONNECTED; at 700 it falls through, giving CONNECTING if since is 990 and
        // NOT_ANSWERING if since is 900.
        st.handshake > 0 && now - st.handshake < 180L
            -> VpnState.CONNECTED    // recente handshake
        now - st.since < 20L             -> VpnState.CONNECTING    // nog even wachten
        else                             -> VpnState.NOT_ANSWERING
    }

}
