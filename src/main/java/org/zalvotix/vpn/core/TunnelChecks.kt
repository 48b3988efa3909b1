package org.zalvotix.vpn.core

/** The shape checks for a tunnel, and the judgements that need the others' ranges. */
internal object TunnelChecks {
    const val MAX_PER_OWNER = 8
    const val MAX_TOTAL = 16
    val ICONS = setOf("shield", "staff", "users", "home", "globe", "server", "work", "key", "phone", "cloud")

    /**
     * an id is 1 to 32 characters and must start with a letter or digit, so a leading _ or -
     * fails; ID.matches needs the whole string to match.
     */
    private val ID = Regex("[a-z0-9][a-z0-9_-]{0,31}")
    /**
     * each dot-separated label is 1 to 63 letters, digits or hyphens, with no hyphen at either
     * end; one label alone is allowed and case is kept.
     */
    private val HOST = Regex("[A-Za-z0-9]([A-Za-z0-9-]{0,62}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,62}[A-Za-z0-9])?)*")
    /**
     * unlike HOST, this needs at least two labels and lowercase only, so domain lowercases before
     * matching.
     */
    private val DOMAIN = Regex("[a-z0-9]([a-z0-9-]{0,62}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,62}[a-z0-9])?)+")

    // the ranges no tunnel may route or take an address in: this network,
    // loopback, link-local, multicast and the like. default routes are refused
    // separately by the /8 limit in range
    private val FORBIDDEN = listOf(
        "0.0.0.0/8", "127.0.0.0/8", "169.254.0.0/16", "192.0.0.0/24",
        "224.0.0.0/3", "::1/128", "fe80::/10", "ff00::/8",
    ).map { Prefix.parse(it)!! }

    /**
     * every failure is reported as BAD_REQUEST, with the field it came from and a message to show.
     */
    private fun bad(field: String, text: String) = Checked.Bad(TunnelError.BAD_REQUEST, field, text)

    /**
     * the length is measured after trimming, so "  ab  " with max 2 passes as "ab"; a blank,
     * over-long or control-character string gives null.
     */
    private fun clean(s: String?, max: Int): String? {
        val t = s?.trim()
        if (t.isNullOrEmpty() || t.length > max) return null
        if (t.any { it.isISOControl() }) return null
        return t
    }

    /** an address on this device: a valid host address with the length it is routed at. */
    fun address(s: String): String? {
        val t = s.trim()
        val ip = t.substringBefore('/')
        val host = Prefix.parse(ip) ?: return null
        // a bare address takes the parsed prefix's own length; a length that is not a number fails
        // the whole address.
        val bits = if ('/' in t) t.substringAfter('/').toIntOrNull() ?: return null else host.bits
        if (bits !in 1..host.bits) return null
        if (FORBIDDEN.any { it.overlaps(host) }) return null
        // the unspecified addresses are refused by their text here, on top of the FORBIDDEN
        // overlap check above.
        if (ip == "0.0.0.0" || ip == "::") return null
        return "$ip/$bits"
    }

    /** whether an address lies inside one of the tunnel's ranges. */
    fun inside(ip: String, ranges: List<String>): Boolean {
        // an address that does not parse is inside nothing, and ranges that do not parse are
        // skipped.
        val host = Prefix.parse(ip) ?: return false
        return ranges.any { Prefix.parse(it)?.contains(host) == true }
    }

    /** a range to allow: a real network, no broader than /8, and not a kind of address nothing sensible routes. */
    fun range(s: String): String? {
        val p = Prefix.parse(s) ?: return null
        if (p.bits < if (p.v6) 32 else 8) return null
        if (FORBIDDEN.any { it.overlaps(p) }) return null
        // the prefix's own text form is returned, not the input, so validate's distinct compares
        // those forms.
        return p.toString()
    }

    /** the endpoint the tunnel reaches its peer at. */
    fun endpoint(s: String): String? {
        val t = s.trim()
        val host: String
        val port: String
        if (t.startsWith("[")) {
            host = t.substringAfter('[').substringBefore(']')
            port = t.substringAfter("]:", "")
            // a bracketed host must parse as an IPv6 address written with colons; no parse, or an
            // IPv4 address, gives null.
            if (Prefix.parse(host)?.let { !it.v6 || ':' !in host } != false) return null
        } else {
            host = t.substringBeforeLast(':', "")
            port = t.substringAfterLast(':', "")
            if (host.isEmpty() || !host.matches(HOST)) return null
        }
        val p = port.toIntOrNull() ?: return null
        if (p !in 1..65535) return null
        return if (t.startsWith("[")) "[$host]:$p" else "$host:$p"
    }

    /** a domain, for DNS routed through the tunnel. */
    fun domain(s: String): String? {
        // "*.Example.NET." becomes "example.net"; stripping comes before the length and pattern
        // checks.
        val t = s.trim().lowercase().removePrefix("*.").removePrefix(".").trimEnd('.')
        if (t.length > 253 || !t.matches(DOMAIN)) return null
        return t
    }

    /**
     * every check that does not need the other tunnels. the DNS server has to lie
     * inside the ranges that go through the tunnel.
     */
    fun validate(f: TunnelFields): Checked {
        val id = f.id?.trim()?.takeIf { ID.matches(it) }
            ?: return bad("id", "The id is 1 to 32 characters of a-z, 0-9, _ and -.")
        val name = clean(f.name, 40)
            ?: return bad("name", "The name is 1 to 40 characters.")
        // an unknown or missing icon falls back to shield instead of failing.
        val icon = f.icon?.trim()?.lowercase()?.takeIf { it.isNotEmpty() && it in ICONS } ?: "shield"

        val addr = f.address?.let { address(it) }
            ?: return bad("address", "The address is an IP address with its length, like 100.88.44.10/32.")
        val priv = f.privateKey?.trim()?.takeIf { Wg.validKey(it) }
            ?: return bad("privateKey", "The private key is 44 characters of base64 (32 bytes).")
        val serverPub = f.serverPublicKey?.trim()?.takeIf { Wg.validKey(it) }
            ?: return bad("serverPublicKey", "The server's public key is 44 characters of base64 (32 bytes).")
        // a blank preshared key counts as none, so only a non-blank one is checked.
        val psk = f.presharedKey?.trim()?.takeIf { it.isNotEmpty() }
        if (psk != null && !Wg.validKey(psk))
            return bad("presharedKey", "The preshared key is 44 characters of base64 (32 bytes).")
        // a missing endpoint is passed as "", which endpoint always rejects.
        val end = endpoint(f.endpoint ?: "")
            ?: return bad("endpoint", "The endpoint is host:port, like vpn.example.com:51820.")
        // the 1 to 8 limit counts the given entries before duplicates are merged; the return
        // inside map leaves validate itself, since map is inline.
        val allowed = (f.allowedIps ?: emptyList())
            .takeIf { it.isNotEmpty() && it.size <= 8 }
            ?.map { range(it) ?: return bad("allowedIps", "\"${it.take(60)}\" is not a range this can route (no default route, nothing broader than /8, no loopback or multicast).") }
            ?.distinct()
            ?: return bad("allowedIps", "Give 1 to 8 ranges, like 100.88.44.0/24.")
        // keepalive defaults to 25 seconds, and 0 is allowed.
        val keepalive = f.keepalive ?: 25
        if (keepalive !in 0..3600) return bad("keepalive", "The keepalive is 0 to 3600 seconds.")
        val mtu = f.mtu
        if (mtu != null && mtu !in 1280..1500) return bad("mtu", "The MTU is 1280 to 1500.")

        val dns = f.dnsServer?.trim()?.takeIf { it.isNotEmpty() }
        // duplicates are merged before the limit of 16 is checked, so repeated names do not count
        // twice.
        val dnsDomains = (f.dnsDomains ?: emptyList()).map {
            domain(it) ?: return bad("dnsDomains", "\"${it.take(60)}\" is not a domain name with at least two parts, like example.net.")
        }.distinct()
        if (dnsDomains.size > 16) return bad("dnsDomains", "Give at most 16 domains.")
        if (dns != null) {
            val host = Prefix.parse(dns)
            if (host == null || host.v6 || host.bits != 32 || '/' in dns)
                return bad("dnsServer", "The DNS server is one IPv4 address.")
            if (!inside(dns, allowed))
                return bad("dnsServer", "The DNS server must lie inside the ranges that go through the tunnel.")
            if (dnsDomains.isEmpty())
                return bad("dnsDomains", "Give the domains the DNS server answers.")
        } else if (dnsDomains.isNotEmpty()) {
            return bad("dnsServer", "Give the DNS server for those domains.")
        }

        return Checked.Ok(Clean(
            id, name, icon, addr, priv, serverPub, psk, end, allowed, keepalive, mtu, dns, dnsDomains,
        ))
    }

    /**
     * a range this tunnel would route that a tunnel of another owner already routes.
     */
    fun overlap(owner: String, mine: List<String>, used: List<UsedRange>): String? {
        // the first of this tunnel's ranges that clashes is returned, in the given order; ranges
        // that do not parse on either side are skipped, and ranges of the same owner never clash.
        for (range in mine) {
            val p = Prefix.parse(range) ?: continue
            for (u in used) {
                if (u.owner == owner) continue
                if (p.overlaps(Prefix.parse(u.range) ?: continue)) return range
            }
        }
        return null
    }

    /**
     * whether an edit widens what this tunnel reaches: a range or a name it did not
     * reach before, or a new DNS server.
     *
     * the keys, the endpoint and the name are not reaches, so changing them does
     * not count.
     */
    fun widens(old: ExternalTunnel, new: Clean): Boolean {
        // old ranges that no longer parse are dropped, so they cover nothing new.
        val oldRanges = old.allowedIps.mapNotNull { Prefix.parse(it) }
        for (r in new.allowedIps) {
            val p = Prefix.parse(r)
            // a range is an addition unless the tunnel already reached all of it. it
            // does not have to have spelled it the same way: 10.168.0.1/32 was
            // already inside 10.168.0.0/24. a range that does not parse counts as
            // an addition.
            if (p == null || oldRanges.none { it.contains(p) }) return true
        }
        // dropping the DNS server, so that it becomes null, is not a widening; setting a new or
        // different one is.
        if (new.dnsServer != null && new.dnsServer != old.dnsServer) return true
        for (d in new.dnsDomains) {
            // a name is an addition only where it is not already a name the tunnel
            // was asked about, sub-names included.
            if (old.dnsDomains.none { d == it || d.endsWith(".$it") }) return true
        }
        return false
    }
}
