/*
 * Keeps the VPN's networks from four sources in one secret store: an app's last request, configs
 * fetched by link, configs imported here (including Mullvad accounts), and tunnels other apps
 * supply. held() merges them into one list for display, and running() builds the run list, leaving
 * out what the user switched off or what the per-network rules hold back on the current network.
 * Most changes write the store and then call reconcile, which adds external tunnels, drives the
 * engine and rewrites the ready list. onLink and resume start nothing before VPN consent, and most
 * public methods lock the instance, so the store's read-modify-write steps do not interleave.
 */
package org.zalvotix.vpn

import android.content.Context
import java.util.Locale
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.zalvotix.vpn.core.AndroidNetEngine
import org.zalvotix.vpn.core.AndroidSecretStore
import org.zalvotix.vpn.core.ApplyRequest
import org.zalvotix.vpn.core.ApprovedStore
import org.zalvotix.vpn.core.ControlWire
import org.zalvotix.vpn.core.EngineAnswer
import org.zalvotix.vpn.core.EngineWire
import org.zalvotix.vpn.core.ExternalTunnel
import org.zalvotix.vpn.core.ExternalTunnelStore
import org.zalvotix.vpn.core.LinkEnv
import org.zalvotix.vpn.core.LinkServer
import org.zalvotix.vpn.core.LinkedNet
import org.zalvotix.vpn.core.MullvadLink
import org.zalvotix.vpn.core.MullvadOpts
import org.zalvotix.vpn.core.MullvadSetup
import org.zalvotix.vpn.core.MvAdded
import org.zalvotix.vpn.core.NetRule
import org.zalvotix.vpn.core.NetRules
import org.zalvotix.vpn.core.NetSpec
import org.zalvotix.vpn.core.OwnNet
import org.zalvotix.vpn.core.Prefix
import org.zalvotix.vpn.core.TunnelService
import org.zalvotix.vpn.core.UsedRange
import org.zalvotix.vpn.core.VpnConsent
import org.zalvotix.vpn.core.VpnHolding
import org.zalvotix.vpn.core.VpnHomeRows
import org.zalvotix.vpn.core.VpnWork
import org.zalvotix.vpn.core.WgConfFile
import org.zalvotix.vpn.core.WhereNet

/**
 * The Android side of the VPN: the stored networks, the consent check and the engine that runs them.
 */
class VpnCore(private val ctx: Context) {
    /**
     * The one persistence layer: every K_ key, the "networks:ready" list, the external tunnels and
     * the approvals are all kept in this store.
     */
    private val store = AndroidSecretStore(ctx)
    /**
     * Only reconcile changes the engine, by applying specs or parking it; status() only reads it.
     */
    private val engine = AndroidNetEngine(ctx)
    /**
     * The same Json instance EngineWire uses, so the stored NetSpec lists are encoded the way the
     * engine side encodes them.
     */
    private val json: Json = EngineWire.json
    val externals = ExternalTunnelStore(store)

    /** A one-shot line for the status display, armed by [quiet] and cleared by [takeQuiet]. */
    @Volatile
    private var quietLine: String? = null

    /** On unless it was switched off ("0"). */
    fun autoReconnect(): Boolean = store.get(K_AUTO) != "0"

    fun setAutoReconnect(on: Boolean) {
        // Stores "1" or "0"; autoReconnect reads anything but "0", an absent key included, as on.
        store.put(K_AUTO, if (on) "1" else "0")
    }

    /** Arm a one-shot status line. */
    @Synchronized
    fun quiet(text: String) {
        // A second call before takeQuiet replaces the first line, so only the latest one is shown.
        quietLine = text
    }

    /** Read-and-clear the armed line. */
    @Synchronized
    fun takeQuiet(): String? = quietLine.also { quietLine = null }

    // ---- What was asked for ----

    /** What the app last asked for, or an empty request. */
    @Synchronized
    fun fromApp(): ApplyRequest =
        ControlWire.parseRequest(store.get(K_APP)) ?: ApplyRequest()

    /** Configs imported here rather than lent by an app, with their switch. */
    @Synchronized
    fun own(): List<OwnNet> =
        store.get(K_OWN)?.let { runCatching { json.decodeFromString(ListSerializer(OwnNet.serializer()), it) }.getOrNull() } ?: emptyList()

    /** Configs the VPN fetches from a server rather than carries. */
    @Synchronized
    fun linked(): List<LinkedNet> =
        store.get(K_LINK)?.let { runCatching { json.decodeFromString(ListSerializer(LinkedNet.serializer()), it) }.getOrNull() } ?: emptyList()

    /**
     * Writes the whole list back, so callers read, change and save it while holding the instance
     * lock.
     */
    private fun saveLinked(l: List<LinkedNet>) = store.put(K_LINK, json.encodeToString(ListSerializer(LinkedNet.serializer()), l))

    /** Networks the user switched off here. */
    @Synchronized
    fun off(): Set<String> = store.get(K_OFF)?.split(',')?.filter { it.isNotBlank() }?.toSet() ?: emptySet()

    /**
     * Stored as one comma-joined string; off() splits it again and drops blanks, so an empty set
     * reads back as empty.
     */
    private fun saveOff(s: Set<String>) = store.put(K_OFF, s.joinToString(","))

    /**
     * Own configs count only when their own switch is on and the rules do not hold them back; any
     * that ownSpec cannot turn into a spec are dropped.
     */
    private fun ownEnabled(back: Set<String>): List<NetSpec> =
        own().filter { it.enabled && it.id !in back }.mapNotNull { VpnHolding.ownSpec(it, false, VpnHolding.PHONE_MULLVAD_KEEPALIVE) }

    /** What should run now, leaving out what is off or held back. */
    private fun running(): List<NetSpec> {
        // Computed once and used twice, to filter the own configs and, together with off(), to
        // exclude app and linked networks.
        val back = heldBack()
        return VpnHolding.running(fromApp().nets, linked(), ownEnabled(back), off() + back)
    }

    // ---- Rules per network ---------------------------------------------------

    private val rules get() = store.get(K_RULES)?.let { runCatching { json.decodeFromString(RULES, it) }.getOrNull() } ?: emptyMap()

    /** The rule a tunnel carries: the user's own, else the default for that KIND of tunnel. */
    fun rule(h: Held): NetRule =
        rules[h.id] ?: NetRules.default(h.mullvad != null)

    @Synchronized
    fun setRule(h: Held, r: NetRule) {
        // Adds the rule to the stored map, replacing any earlier rule for the same id.
        store.put(K_RULES, json.encodeToString(RULES, rules + (h.id to r)))
        // Before consent the rule is only stored; it takes effect at the next reconcile.
        if (!needsPermission()) reconcile()
    }

    /** Which tunnels the current network forbids, and why — for the display, nothing else. */
    fun waiting(): Map<String, String> {
        // Takes one snapshot of env so every row is judged against the same network even if onLink
        // swaps it meanwhile; unlike heldBack, only enabled tunnels are listed.
        val e = env
        return held().filter { it.ext == null && it.enabled && !NetRules.allows(rule(it), e) }
            .associate { it.id to VpnHomeRows.heldBecause(rule(it), e) }
    }

    /** Ids the current network's rules keep out of the tunnel. */
    private fun heldBack(): Set<String> =
        held().filter { it.ext == null && !NetRules.allows(rule(it), env) }.map { it.id }.toSet()

    /** The network we are on. */
    @Volatile
    var env: LinkEnv = LinkEnv(null)

    /** What [heldBack] was at the last reconcile, so [onLink] only reconciles when it changes. */
    private var lastBack: Set<String> = emptySet()

    @Synchronized
    fun onLink(e: LinkEnv) {
        // Set even before consent, so a later resume or reconcile judges the rules against the
        // network the device is on now.
        env = e
        // Nothing runs before permission, so there is nothing to change yet.
        if (!needsPermission() && heldBack() != lastBack) reconcile()
    }

    private fun saveOwn(l: List<OwnNet>) = store.put(K_OWN, json.encodeToString(ListSerializer(OwnNet.serializer()), l))

    /**
     * Everything the VPN holds. Apps first then ours,
     * so an id that exists in both resolves to the app's — the network it asked to be named.
     */
    @Synchronized
    fun held(): List<Held> {
        // Reads each source once per call, so the result reflects a single snapshot of the store.
        val req = fromApp(); val off = off()
        val apps = req.nets.map { n ->
            val info = req.info[n.id]
            // Missing info falls back to the id as title, "config" as kind and "AUTO" as mode; an
            // app network counts as enabled unless its id is in the off set.
            Held(n.id, info?.title ?: n.id, true, info?.kind ?: "config", info?.mode ?: "AUTO", n, n.id !in off)
        }
        // A linked network's switch is the off set, like an app's.
        val link = linked().map { Held(it.id, it.title, false, "server", "MANUAL", it.spec, it.id !in off, linked = true) }
        // An own config uses its own enabled flag, not the off set, and one that ownSpec rejects
        // is left out.
        val own = own().mapNotNull { o -> VpnHolding.ownSpec(o)?.let { Held(o.id, o.name, false, "config", "MANUAL", it, o.enabled, mullvad = o.mullvad) } }
        // External tunnels are always listed as enabled and are shown under the owner's label.
        val ext = externals.all().map { t ->
            Held(t.netId, "${t.ownerLabel}: ${t.name}", false, "app", "AUTO", t.spec(), true, ext = t)
        }
        // An app's id wins over a linked, own or external one; a linked id wins over an own one.
        val appIds = apps.map { it.id }.toSet()
        // Example: if an app, a linked and an own network all use id "x", only the app's stays;
        // with only linked and own "y", the linked one stays.
        val ownAfter = link.filter { it.id !in appIds } + own.filter { it.id !in appIds + link.map { l -> l.id } }
        // External tunnels are checked against app ids only, so an external that shares an id with
        // a linked or own network is listed beside it.
        return apps + ownAfter + ext.filter { it.id !in appIds }
    }

    /** Networks with a server id, leaving out external tunnels and Mullvad accounts. */
    @Synchronized
    fun whereNets(): List<WhereNet> =
        held().filter { it.ext == null && it.mullvad == null && it.spec.serverId != null }.map {
            WhereNet(it.title, it.spec)
        }

    /** Whether anything linked lacks the id its server needs to keep it — i.e. whether to ask. */
    @Synchronized
    fun linkedLackIds(): Boolean = linked().any { it.spec.serverId.isNullOrBlank() }

    /** Remember the ids the server has just handed back. */
    @Synchronized
    fun learnServerIds(servers: List<LinkServer>) {
        val had = linked()
        val now = VpnHolding.withServerIds(had, servers)
        // Writes only when withServerIds changed something.
        if (now != had) saveLinked(now)
    }

    /** The ranges the held split tunnels route, leaving out external tunnels. */
    @Synchronized
    fun ownRanges(): List<UsedRange> = held()
        .filter { it.ext == null && !it.spec.fullTunnel }
        .flatMap { h -> h.spec.peers.flatMap { it.allowedIps } }
        .filter { Prefix.parse(it) != null }
        .distinct()
        .map { UsedRange(null, it) }

    /** Remove an external tunnel, and the approval that came with it. */
    @Synchronized
    fun removeExternal(netId: String) {
        // An unknown id returns without touching anything.
        val t = externals.all().firstOrNull { it.netId == netId } ?: return
        externals.remove(t.ownerPackage, t.id)
        // A failure to forget the approval is ignored, so the tunnel is still removed and the
        // engine updated.
        runCatching { ApprovedStore(store).forget(t.ownerPackage, t.id) }
        reconcile()
        // Runs after reconcile, once the external tunnel is gone from the engine's set.
        TunnelService.pushAll()
    }

    // ---- Permission ------------------------------------------------------

    fun needsPermission(): Boolean = !VpnConsent.granted(ctx)

    // ---- Applying --------------------------------------------------------

    /**
     * Apply what an APP named: replace that app's set and reconcile. Never carries the user's own
     * off-switch.
     */
    @Synchronized
    fun applyFromApp(req: ApplyRequest): EngineAnswer {
        // Ids the app lists in on are cleared from the user's off set; the request is then stored
        // with on emptied, so those toggles are not kept.
        if (req.on.isNotEmpty()) saveOff(off() - req.on.toSet())
        // The app's own toggles are the one thing we never adopt: that is the user's off-switch.
        store.put(K_APP, ControlWire.request(req.copy(on = emptyList())))
        // Timestamp in milliseconds, read back by lastSeen.
        store.put(K_SEEN, System.currentTimeMillis().toString())
        // Uses the upstream from this request, which is also what the stored request now holds.
        val answer = reconcile(req.upstream)
        // Networks that are off or held back still get an entry in the answer.
        val stubs = VpnHolding.offStubs(req.nets, off() + heldBack())
        // Off or held-back networks come back as stubs after the engine's own entries; every other
        // field of the answer is copied unchanged.
        return if (stubs.isEmpty()) answer else EngineAnswer(
            answer.ok, answer.error, answer.nets + stubs, answer.otherFullTunnel, answer.resolver, answer.blockedBy,
        )
    }

    /**
     * Store what the app asked for without touching the engine; only the ready list is refreshed.
     */
    @Synchronized
    fun keepOnly(req: ApplyRequest) {
        // Unlike applyFromApp, the request is stored with its on list as given, and the off set is
        // not touched.
        store.put(K_APP, ControlWire.request(req))
        store.put(K_SEEN, System.currentTimeMillis().toString())
        val running = running()
        // Only the ready list changes; a failure to write it is ignored.
        runCatching { store.put("networks:ready", json.encodeToString(ListSerializer(NetSpec.serializer()), running)) }
    }

    /** Bring the engine in line with [running], handing it [upstream] as the resolver pool. */
    @Synchronized
    fun reconcile(upstream: List<String> = fromApp().upstream): EngineAnswer {
        // The ready list written below is this set, without external tunnels, so resume sees only
        // what the VPN holds itself.
        val running = running()
        // Recorded with the set this reconcile acted on, for onLink to compare against.
        lastBack = heldBack()
        // Add the tunnels that other apps supplied.
        val effective = VpnHolding.effective(running, externals.specs())
        // Nothing left to run because the rules hold everything back: park the engine.
        val answer = if (effective.isEmpty() && lastBack.isNotEmpty()) {
            // Parks only when everything was held back by rules: effective empty with lastBack
            // {"a"} parks, while effective empty with nothing held back still goes to apply with
            // an empty list.
            engine.park()
            EngineAnswer(true)
        } else {
            engine.apply(effective, upstream)
        }
        // A failure to write the ready list is ignored, and the engine's answer is still returned.
        runCatching { store.put("networks:ready", json.encodeToString(ListSerializer(NetSpec.serializer()), running)) }
        return answer
    }

    /** The engine's current status. */
    @Synchronized
    fun status(): EngineAnswer = engine.status()

    /**
     * 0 when nothing has been stored yet or the value is not a number.
     */
    fun lastSeen(): Long = store.get(K_SEEN)?.toLongOrNull() ?: 0L

    // ---- Changing our own ------------------------------------------------

    /**
     * Add a config the VPN holds itself. Returns an error to show, or null on success.
     * Refuses anything that is not a tunnel: a config with no address and no peer cannot carry traffic.
     */
    @Synchronized
    fun importConfig(name: String, text: String): String? {
        val conf = WgConfFile.parse(text)
            ?: return "That is not a WireGuard config (it needs an [Interface] with an Address, and a [Peer])."
        // A parsed config with no private key is refused as well.
        if (conf.privateKey == null) return "The config has no private key."
        // A blank or whitespace-only name becomes "VPN".
        val title = name.trim().ifBlank { "VPN" }
        val nets = own()
        // Compared case-insensitively, and only against imported names, not against the titles of
        // app or linked networks.
        if (nets.any { it.name.equals(title, true) }) return "You already have a network called $title."
        // The id is made unique against every held id, apps' and externals' included.
        val id = VpnHolding.newOwnId(title, held().map { it.id }.toSet())
        // Stored trimmed with one trailing newline and switched on; nothing is applied until the
        // next reconcile.
        saveOwn(nets + OwnNet(id, title, text.trim() + "\n", true))
        return null
    }

    @Synchronized
    fun setEnabled(id: String, on: Boolean) {
        // Ours vs an app's are switched in different places — do not rewrite an app's spec.
        if (own().none { it.id == id }) {
            // Any id not imported here (an app's, a linked one or an unknown one) is switched
            // through the off set, leaving its spec untouched.
            saveOff(if (on) off() - id else off() + id)
            reconcile()
            return
        }
        saveOwn(own().map { if (it.id == id) it.copy(enabled = on) else it })
        reconcile()
    }

    /** Save or replace a network that is fetched by link. */
    @Synchronized
    fun addLinked(id: String, title: String, spec: NetSpec) {
        // Replaces any entry with the same id and forces the spec's id to match, so lookups by id
        // find it.
        saveLinked(linked().filterNot { it.id == id } + LinkedNet(id, title, spec.copy(id = id)))
        // Clears any earlier off switch, so a network added again starts switched on.
        saveOff(off() - id)
        reconcile()
    }

    @Synchronized
    fun removeLinked(id: String) {
        saveLinked(linked().filterNot { it.id == id })
        // Drops the id from the off set as well, so the set keeps no leftover entry.
        saveOff(off() - id)
        reconcile()
    }

    @Synchronized
    fun removeOwn(id: String) {
        saveOwn(own().filterNot { it.id == id })
        reconcile()
    }

    /** Drop a network an app is lending us, without asking it to. */
    @Synchronized
    fun forgetFromApp(id: String) {
        val req = fromApp()
        // Rewrites the stored request without the network and its info entry; the app itself is
        // not told.
        store.put(
            K_APP,
            ControlWire.request(req.copy(nets = req.nets.filterNot { it.id == id }, info = req.info - id)),
        )
        saveOff(off() - id)
        reconcile()
    }

    /** Bring back what was held, without starting anything when nothing was. */
    fun resume(link: LinkEnv? = null) {
        // Before consent we must not start anything.
        if (needsPermission()) {
            android.util.Log.w("LibreVPN", "resume: Android has not been asked yet")
            return
        }
        // A passed link replaces env before the rules are checked in reconcile.
        if (link != null) env = link
        // A read error counts as nothing held.
        val held = runCatching {
            // True when the ready list or the external tunnels show anything kept, or when any own
            // config exists, even one switched off.
            VpnWork.anyKept(store.get("networks:ready"), externals.all().size) || own().isNotEmpty()
        }
        held.onFailure { android.util.Log.w("LibreVPN", "resume: could not read what is held: $it") }
        val go = held.getOrDefault(false)
        android.util.Log.i("LibreVPN", "resume: held=$go")
        // A failing reconcile is only logged, so resume itself never throws.
        if (go) runCatching { reconcile() }.onFailure {
            android.util.Log.w("LibreVPN", "resume: could not start the networks: $it")
        }
    }

    /** Add a bought account as a network and return its id. A name already in use gets a number. */
    @Synchronized
    fun addMullvad(a: MvAdded): String {
        val nets = own()
        // The id is checked against every held id, not just the imported ones.
        val id = MullvadSetup.id(held().map { it.id }.toSet())
        val taken = nets.map { it.name.lowercase(Locale.ROOT) }.toSet()
        // Example: with "Home" taken, the name becomes "Home 2", or "Home 3" if that is taken too;
        // first throws if every number up to 99 is in use.
        val name = if (a.name.lowercase(Locale.ROOT) !in taken) a.name
        else (2..99).map { "${a.name} $it" }.first { it.lowercase(Locale.ROOT) !in taken }
        saveOwn(nets + OwnNet(id, name, a.conf, true, mullvad = a.link))
        return id
    }

    /** Save the ticked blockers with the account and write them into its config. */
    @Synchronized
    fun setBlockers(id: String, block: List<String>) {
        // Only an imported network tied to a Mullvad account is changed; any other id returns
        // without saving.
        own().firstOrNull { it.id == id }?.takeIf { it.mullvad != null } ?: return
        // The blocker list is written into the config text and also kept on the account, so both
        // stay in step.
        saveOwn(own().map { if (it.id != id) it else it.copy(
            conf = MullvadSetup.withBlockers(it.conf, block),
            mullvad = it.mullvad!!.copy(block = block),
        ) })
        reconcile()
    }

    /** Save the account's options; the config itself is left as it is. */
    @Synchronized
    fun setMullvadOpts(id: String, opts: MullvadOpts) {
        val net = own().firstOrNull { it.id == id }?.takeIf { it.mullvad != null } ?: return
        // Only the account's options change; the config text stays as it is.
        saveOwn(own().map { if (it.id != id) it else it.copy(
            mullvad = net.mullvad!!.copy(opts = opts)) })
        reconcile()
    }

    /**
     * The keys all of the VPN's state is saved under in the store.
     */
    companion object {
        private const val K_APP = "vpn:app"
        private const val K_OWN = "vpn:own"
        private const val K_LINK = "vpn:link"
        private const val K_OFF = "vpn:off"
        private const val K_SEEN = "vpn:seen"
        private const val K_RULES = "vpn:rules"
        private const val K_AUTO = "vpn:autoreconnect"
        /**
         * Serializer for the stored rules, mapping a network id to its NetRule.
         */
        private val RULES: KSerializer<Map<String, NetRule>> = MapSerializer(
            String.serializer(), NetRule.serializer())
    }

    /** One network the VPN holds, whatever its source. */
    class Held(
        val id: String,
        val title: String,
        val fromApp: Boolean,
        val kind: String,
        val mode: String,
        val spec: NetSpec,
        val enabled: Boolean,
        /** True for a network fetched by link. */
        val linked: Boolean = false,
        val ext: ExternalTunnel? = null,
        /** Set for a Mullvad account. */
        val mullvad: MullvadLink? = null,
    )
}
