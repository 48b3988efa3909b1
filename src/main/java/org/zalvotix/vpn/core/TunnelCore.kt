/*
 * Turns other apps' requests to add, update, remove or list tunnels into replies, and first
 * identifies each caller from its uid, its packages and their signing certificates. Adds and
 * widening updates wait in an in-memory pending map under a host-made token until approve or deny
 * is called. Narrowing updates, and reconnects of a tunnel found in the approved store, are
 * written straight to the store. Every path that stores a tunnel re-checks overlap against used(),
 * and new tunnels are held to 8 per app and 16 in all. Each tunnel stored or removed is followed
 * by host.changed().
 */
package org.zalvotix.vpn.core

/**
 * Handles the tunnels other apps ask for. An app can add, update or remove
 * its own tunnels and read them back. The person approves each add and any
 * update that lets the app reach more.
 */
internal class TunnelCore(
    private val host: TunnelHost,
    val store: ExternalTunnelStore,
    val approved: ApprovedStore? = null,
) {

    /**
     * Keyed by token, in insertion order, so the first key is always the oldest ask still held;
     * queue relies on this when it evicts.
     */
    private val pending = LinkedHashMap<String, PendingTunnel>()

    /**
     * Every public entry point except approve, deny and removeByPerson goes on only when this
     * yields Ok.
     */
    private fun who(uid: Int): TunnelOwner.Who =
        TunnelOwner.identify(uid, host.packagesOf(uid), host::certsOf)

    /**
     * A getter, so each refusal builds a fresh reply.
     */
    private val refused get() = TunnelReply.fail(TunnelError.NOT_ALLOWED,
        "This app can't be told apart from other apps: no private network.")

    /** Every network handed out, these tunnels included. */
    private fun used() = host.ownRanges() +
        store.all().flatMap { t -> t.allowedIps.map { UsedRange(t.ownerPackage, it) } }

    fun add(uid: Int, f: TunnelFields): TunnelReply {
        val who = (who(uid) as? TunnelOwner.Who.Ok) ?: return refused
        return begin(who, f, update = false)
    }

    /**
     * The steps run in a fixed order: identity, ownership under the current certificates,
     * validation, overlap, then either a new question or a direct write.
     */
    fun update(uid: Int, f: TunnelFields): TunnelReply {
        val who = (who(uid) as? TunnelOwner.Who.Ok) ?: return refused
        // A null id becomes empty, so the lookup misses and the caller gets NOT_FOUND; only 40
        // characters are echoed back.
        val id = f.id?.trim().orEmpty()
        val own = store.get(who.pkg, id) ?: return TunnelReply.fail(TunnelError.NOT_FOUND,
            "No tunnel \"${id.take(40)}\" of yours.")
        if (!TunnelOwner.owns(own, who.pkg, host.certsOf(who.pkg)))
            return TunnelReply.fail(TunnelError.NOT_OWNER,
                "This app is not signed with the certificate that was approved.")

        val c = when (val ok = TunnelChecks.validate(f)) {
            is Checked.Ok -> ok.fields
            is Checked.Bad -> return TunnelReply.fail(ok.error, ok.text, ok.field)
        }
        // Overlap is checked before widens, so a change that would need approval is turned down
        // without asking the person if it clashes.
        TunnelChecks.overlap(who.pkg, c.allowedIps, used())?.let { clash ->
            return TunnelReply.fail(TunnelError.OVERLAP,
                "$clash overlaps a network that is already in use.", "allowedIps")
        }
        // A change that lets the app reach more needs the person again.
        if (TunnelChecks.widens(own, c)) return queue(who, c, update = true)

        // A non-widening change is kept at once, with ownerCert and approvedAt carried over from
        // the stored tunnel, so the time still marks the person's last yes.
        store.put(ExternalTunnel(
            id = c.id, ownerPackage = who.pkg, ownerCert = own.ownerCert,
            ownerLabel = host.labelOf(who.pkg), name = c.name, icon = c.icon,
            address = c.address, privateKey = c.privateKey,
            serverPublicKey = c.serverPublicKey, presharedKey = c.presharedKey,
            endpoint = c.endpoint, allowedIps = c.allowedIps,
            keepalive = c.keepalive, mtu = c.mtu,
            dnsServer = c.dnsServer, dnsDomains = c.dnsDomains,
            approvedAt = own.approvedAt,
        ))
        host.changed()
        return TunnelReply(true, state = "updated", id = c.id)
    }

    fun remove(uid: Int, id: String?): TunnelReply {
        val who = (who(uid) as? TunnelOwner.Who.Ok) ?: return refused
        // Unlike removeByPerson, this leaves the approved record, so knownBefore can later restore
        // the same tunnel without asking.
        val own = store.get(who.pkg, id?.trim().orEmpty())
            ?: return TunnelReply.fail(TunnelError.NOT_FOUND,
                "No tunnel \"${id.orEmpty().take(40)}\" of yours.")
        if (!TunnelOwner.owns(own, who.pkg, host.certsOf(who.pkg)))
            return TunnelReply.fail(TunnelError.NOT_OWNER,
                "This app is not signed with the certificate that was approved.")
        store.remove(who.pkg, own.id)
        // Any open question about this tunnel is dropped, so its token now gives EXPIRED at
        // approve.
        pending.values.removeAll { it.pkg == who.pkg && it.fields.id == own.id }
        host.changed()
        return TunnelReply(true, state = "removed", id = own.id)
    }

    /**
     * Null means the caller could not be identified; an empty list means it has no tunnels.
     * Tunnels whose approved certificate the app no longer carries are left out.
     */
    fun mine(uid: Int): List<ExternalTunnel>? {
        val who = (who(uid) as? TunnelOwner.Who.Ok) ?: return null
        val certs = host.certsOf(who.pkg)
        return store.of(who.pkg).filter { TunnelOwner.owns(it, who.pkg, certs) }
    }

    /**
     * Only add calls this, with update false.
     */
    private fun begin(who: TunnelOwner.Who.Ok, f: TunnelFields, update: Boolean): TunnelReply {
        val c = when (val ok = TunnelChecks.validate(f)) {
            is Checked.Ok -> ok.fields
            is Checked.Bad -> return TunnelReply.fail(ok.error, ok.text, ok.field)
        }
        // Same app, same tunnel, same server: back up without asking.
        knownBefore(who, c)?.let { return reconnect(who, c, it) }
        if (store.get(who.pkg, c.id) != null)
            return TunnelReply.fail(TunnelError.EXISTS,
                "You already have a tunnel \"${c.id}\": use UPDATE.", "id")
        // For example, an app with 5 tunnels is still refused when 16 exist across all apps.
        if (store.of(who.pkg).size >= TunnelChecks.MAX_PER_OWNER ||
            store.all().size >= TunnelChecks.MAX_TOTAL) return TunnelReply.fail(TunnelError.LIMIT,
            "There are too many tunnels already.")
        TunnelChecks.overlap(who.pkg, c.allowedIps, used())?.let { clash ->
            return TunnelReply.fail(TunnelError.OVERLAP,
                "$clash overlaps a network that is already in use.", "allowedIps")
        }
        return queue(who, c, update)
    }

    /** A tunnel the person already said yes to. You do not ask again. */
    private fun knownBefore(who: TunnelOwner.Who.Ok, c: Clean): ExternalTunnel? {
        // Silent reconnect needs all of these: an approved store, the host's permission and a
        // package the host accepts through isZalvoTix.
        if (approved == null || !host.autoReconnect() || !host.isZalvoTix(who.pkg)) return null
        val old = approved.get(who.pkg, c.id) ?: return null
        // Certificates are compared ignoring case.
        if (!old.ownerCert.equals(who.cert, true)) return null
        // Same server. A different one still needs a new yes.
        if (old.serverPublicKey != c.serverPublicKey) return null
        // It must not ask to reach more than before.
        if (TunnelChecks.widens(old, c)) return null
        return old
    }

    private fun reconnect(who: TunnelOwner.Who.Ok, c: Clean, old: ExternalTunnel): TunnelReply {
        TunnelChecks.overlap(who.pkg, c.allowedIps, used())?.let { clash ->
            return TunnelReply.fail(TunnelError.OVERLAP,
                "$clash overlaps a network that is already in use.", "allowedIps")
        }
        // Whether the tunnel is still stored decides both the limit check and the reply code.
        val exists = store.get(who.pkg, c.id) != null
        if (!exists && (store.of(who.pkg).size >= TunnelChecks.MAX_PER_OWNER ||
                store.all().size >= TunnelChecks.MAX_TOTAL))
            return TunnelReply.fail(TunnelError.LIMIT,
                "There are too many tunnels already.")
        val back = ExternalTunnel(
            id = c.id, ownerPackage = who.pkg, ownerCert = old.ownerCert,
            ownerLabel = host.labelOf(who.pkg), name = c.name, icon = c.icon,
            address = c.address, privateKey = c.privateKey,
            serverPublicKey = c.serverPublicKey, presharedKey = c.presharedKey,
            endpoint = c.endpoint, allowedIps = c.allowedIps,
            keepalive = c.keepalive, mtu = c.mtu,
            dnsServer = c.dnsServer, dnsDomains = c.dnsDomains,
            approvedAt = old.approvedAt,
        )
        store.put(back)
        // The approved record gets the new fields, while approvedAt stays the same.
        approved?.put(back)
        host.changed()
        host.quiet("Reconnected ${c.name}")
        return TunnelReply(true, state = if (exists) "updated" else "added", id = c.id)
    }

    private fun queue(who: TunnelOwner.Who.Ok, c: Clean, update: Boolean): TunnelReply {
        val now = host.now()
        // Drop expired asks; a new ask for the same tunnel replaces the older one.
        pending.values.removeAll {
            // With the ten-minute limit, an ask made at 1,000 survives a queue at 601,000 (a
            // difference of 600,000 is not greater) and is dropped at 601,001.
            now - it.at > EXPIRES_MS || (it.pkg == who.pkg && it.fields.id == c.id)
        }
        // When 16 asks are held, the oldest is evicted, so its token later gives EXPIRED.
        while (pending.size >= 16) pending.remove(pending.keys.first())
        val token = host.token()
        pending[token] = PendingTunnel(token, update, who.pkg, who.cert,
            host.labelOf(who.pkg), c, now)
        return TunnelReply(true, state = "pending", token = token, id = c.id)
    }

    /**
     * Expired entries stay in the map until a later queue drops them; here they read as absent.
     */
    fun pending(token: String?): PendingTunnel? {
        if (token == null) return null
        val p = pending[token] ?: return null
        return if (host.now() - p.at <= EXPIRES_MS) p else null
    }

    /** The person said yes. */
    fun approve(token: String?): TunnelReply {
        val p = pending(token) ?: return TunnelReply.fail(TunnelError.EXPIRED,
            "The request is no longer there. Send it again.")
        // The ask is taken out before any check, so every failure below uses it up and the app
        // must send again.
        pending.remove(p.token)
        // The app must still carry the certificate seen when it asked.
        if (host.certsOf(p.pkg).none { it.equals(p.cert, true) }) return TunnelReply.fail(TunnelError.NOT_OWNER,
            "The app changed while the question was open.")

        // The store may have changed while the question was open, so existence, overlap and limits
        // are checked again.
        val existing = store.get(p.pkg, p.fields.id)
        if (!p.update && existing != null) return TunnelReply.fail(TunnelError.EXISTS,
            "You already have a tunnel \"${p.fields.id}\".", "id")
        if (p.update && existing == null) return TunnelReply.fail(TunnelError.NOT_FOUND,
            "The tunnel is gone.")
        TunnelChecks.overlap(p.pkg, p.fields.allowedIps, used())?.let { clash ->
            return TunnelReply.fail(TunnelError.OVERLAP,
                "$clash overlaps a network that is already in use.", "allowedIps")
        }
        if (existing == null && (store.of(p.pkg).size >= TunnelChecks.MAX_PER_OWNER ||
                store.all().size >= TunnelChecks.MAX_TOTAL))
            return TunnelReply.fail(TunnelError.LIMIT,
                "There are too many tunnels already.")

        val f = p.fields
        // An update keeps the stored owner certificate, and approvedAt is reset to now.
        val tunnel = ExternalTunnel(
            id = f.id, ownerPackage = p.pkg,
            ownerCert = existing?.ownerCert ?: p.cert, ownerLabel = p.label,
            name = f.name, icon = f.icon, address = f.address,
            privateKey = f.privateKey, serverPublicKey = f.serverPublicKey,
            presharedKey = f.presharedKey, endpoint = f.endpoint,
            allowedIps = f.allowedIps, keepalive = f.keepalive,
            mtu = f.mtu, dnsServer = f.dnsServer, dnsDomains = f.dnsDomains,
            approvedAt = host.now(),
        )
        store.put(tunnel)
        approved?.put(tunnel)
        host.changed()
        return TunnelReply(true, state = if (p.update) "updated" else "added", id = f.id)
    }

    /** The person said no. The id stays free for a later try. */
    fun deny(token: String?): TunnelReply {
        pending.remove(token)
        return TunnelReply.fail(TunnelError.DENIED, "The person did not allow it.")
    }

    /** Something outside the app removed the tunnel. */
    fun removeByPerson(pkg: String, id: String) {
        // Forget the approval, so the next ask goes to the person again.
        approved?.forget(pkg, id)
        // host.changed() runs only when something was actually removed.
        if (store.remove(pkg, id)) host.changed()
    }

    companion object {
        /**
         * 600,000 ms is ten minutes, used both when pruning asks and by pending().
         */
        const val EXPIRES_MS = 600_000L
    }
}
