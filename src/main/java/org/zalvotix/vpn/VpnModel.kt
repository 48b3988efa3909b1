/*
 * Holds the Compose state a VPN screen reads, and turns user actions into calls on VpnCore,
 * LinkClient and NetWatch. Most actions start a plain background thread. Some go through runAsync,
 * which raises busy while its block runs. Others are bare threads that track their own flag, such
 * as optsWorking, serversLoading or adding. Afterwards they copy fresh data from the core into the
 * state fields. refresh is the suspend entry point that pulls rows, permission, status and notes
 * in one pass, with the blocking reads on Dispatchers.IO.
 */
package org.zalvotix.vpn

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlin.Triple

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.zalvotix.admin.platform.AndroidHttp
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.vpn.core.LinkServer
import org.zalvotix.vpn.core.LinkType
import org.zalvotix.vpn.core.MullvadAccountApi
import org.zalvotix.vpn.core.MullvadAddState
import org.zalvotix.vpn.core.MullvadFlow
import org.zalvotix.vpn.core.MullvadOpts
import org.zalvotix.vpn.core.MullvadPlan
import org.zalvotix.vpn.core.MullvadSetup
import org.zalvotix.vpn.core.Mv
import org.zalvotix.vpn.core.MvCountry
import org.zalvotix.vpn.core.MvRelayList
import org.zalvotix.vpn.core.NetRule
import org.zalvotix.vpn.core.NetRules
import org.zalvotix.vpn.core.NetStat
import org.zalvotix.vpn.core.VpnHolding
import org.zalvotix.vpn.core.WgQrImport
import org.zalvotix.vpn.core.WgScan

/** Everything the screen shows and the verbs it drives. */
internal class VpnModel(
    private val core: VpnCore,
    private val link: LinkClient,
    private val watch: NetWatch,
) {

    /**
     * Set the first time refresh sees the ZalvoTix app, so the server listing is fetched for
     * learning ids at most once per model.
     */
    private var askedIds = false
    /**
     * Relay list kept by loadMullvadCountries or setMullvadOptions; once set, setMullvadOptions
     * reuses it instead of fetching again.
     */
    private var mvList: MvRelayList? = null

    /**
     * Held tunnels as last read from core.held(); each change replaces the whole list rather than
     * editing it.
     */
    var rows by mutableStateOf<List<VpnCore.Held>>(emptyList())
    /**
     * Per-network status keyed by network id, rebuilt by refresh only when a status was read.
     */
    var stats by mutableStateOf<Map<String, NetStat>>(emptyMap())
    var waiting by mutableStateOf<Map<String, String>>(emptyMap())
    /**
     * True while the core reports the VPN permission is still needed; toggle then asks for it
     * instead of enabling.
     */
    var permission by mutableStateOf(false)
    var openNetwork by mutableStateOf<String?>(null)
    var error by mutableStateOf<String?>(null)
    var blockedBy by mutableStateOf<String?>(null)
    var lastSeen by mutableStateOf(0L)
    var busy by mutableStateOf(false)
    private var running = 0
    var notice by mutableStateOf<String?>(null)
    var autoReconnect by mutableStateOf(true)

    /**
     * The choice goes to the core first, then is mirrored here; refresh later overwrites it with
     * core.autoReconnect().
     */
    fun chooseAutoReconnect(on: Boolean) {
        core.setAutoReconnect(on)
        autoReconnect = on
    }

    var mullvad by mutableStateOf<MullvadAddState?>(null)

    /**
     * Builds a fresh flow on each call, with the account API clock in whole Unix seconds
     * (milliseconds divided by 1000).
     */
    private fun mullvadFlow(): MullvadFlow =
        MullvadFlow(
            api = MullvadAccountApi(http = AndroidHttp(), nowSeconds = { System.currentTimeMillis() / 1000 }),
            crypto = JvmCrypto,
            probe = MullvadProbe(watch),
        )

    /** Open the in-app Mullvad flow. */
    fun openMullvad() {
        // The state object exists only while the flow is open. onAdded stores the result, clears
        // the state to close the flow, and reconciles in the background so the new tunnel can come
        // up.
        mullvad = MullvadAddState(
            flow = mullvadFlow(),
            run = { block -> Thread({ block() }, "librevpn-mullvad").start() },
            onAdded = { added ->
                core.addMullvad(added)
                notice = "Mullvad added."
                mullvad = null
                runAsync { core.reconcile() }
            },
        )
    }

    fun rule(h: VpnCore.Held) = core.rule(h)

    /**
     * The rule is stored and the rows are reread on the same background thread, so the list shows
     * the new rule.
     */
    fun setRule(h: VpnCore.Held, r: NetRule) = runAsync { core.setRule(h, r); rows = core.held() }

    fun setBlockers(h: VpnCore.Held, block: List<String>) =
        runAsync { core.setBlockers(h.id, block); rows = core.held() }

    // ── The Mullvad tunnel options ───────────────────────────────────────────

    var optsWorking by mutableStateOf<String?>(null)
    /**
     * Set when the relay fetch or the plan fails; cleared at the start of each apply.
     */
    var optsNote by mutableStateOf<String?>(null)
    /**
     * Stays null until a relay fetch succeeds, and that null is what lets loadMullvadCountries
     * fetch again.
     */
    var mvCountries by mutableStateOf<List<MvCountry>?>(null)

    private fun mvApi() = MullvadAccountApi(http = AndroidHttp(), nowSeconds = { System.currentTimeMillis() / 1000 })

    /** Fetch the country list for the picker. */
    fun loadMullvadCountries() {
        if (mvCountries != null) return
        Thread {
            val r = mvApi().relays()
            if (r is Mv.Ok) {
                mvList = r.value
                mvCountries = MullvadSetup.countries(r.value.relays)
            }
            // A failed fetch leaves the picker empty; setting the options then fetches again
            // and says why it failed.
        }.start()
    }

    /** Apply a new set of options to a Mullvad config. */
    fun setMullvadOptions(h: VpnCore.Held, want: MullvadOpts) {
        // Only configs carrying Mullvad data can take options; any other config returns without
        // touching state.
        val m = h.mullvad ?: return
        // Holds the id being changed so the screen can mark that row; the finally below clears it
        // even if a call throws.
        optsWorking = h.id
        optsNote = null
        Thread {
            try {
                // The relay list is fetched once and kept for later choices.
                var list = mvList
                if (list == null) {
                    val r = mvApi().relays()
                    // On a failed fetch the error words become the note and nothing is applied.
                    if (r is Mv.Ok) list = r.value else optsNote = (r as Mv.Err).error.words
                }
                if (list != null) {
                    mvList = list
                    mvCountries = MullvadSetup.countries(list.relays)

                    // Works out the concrete options from the wanted ones, the relay list and the
                    // config's current hostname, using a probe built on NetWatch.
                    val resolved = MullvadPlan.resolve(want, list, m.hostname, MullvadProbe(watch))
                    when (resolved) {
                        is MullvadPlan.Result.Ok -> {
                            core.setMullvadOpts(h.id, resolved.opts)
                            rows = core.held()
                        }
                        is MullvadPlan.Result.Err -> optsNote = resolved.words
                    }
                }
            } finally {
                optsWorking = null
            }
        }.start()
    }

    /** Add the Wi-Fi the phone is on, as one the tunnel may not start on. */
    fun addCurrentWifi(h: VpnCore.Held, host: VpnHost) {
        // Reads the link type and SSID only when it runs, so after the permission prompt it sees
        // the network as it is at that moment.
        fun go() {
            val env = watch.read()
            val ssid = watch.ssid()
            if (env.type != LinkType.WIFI) {
                notice = "Connect to the Wi-Fi first, then tap Add this Wi-Fi."
            } else if (ssid == null) {
                notice = "Android didn't tell the Wi-Fi's name. Check that location is switched on."
            } else {
                // The SSID is added to the existing rule, and the result is stored through
                // setRule, which runs in the background.
                setRule(h, NetRules.never(core.rule(h), ssid))
                notice = "Won't turn on at $ssid."
            }
        }
        // Android only tells the Wi-Fi's name to an app holding the location permission.
        if (watch.hasLocation()) go()
        else host.askLocation { if (it) go() else notice = "Android needs the location permission to read the Wi-Fi's name." }
    }

    // ── Pulling the ZalvoTix app's own tunnels in ─────────────────────────

    var lpHere by mutableStateOf(false)
    var picker by mutableStateOf(false)
    var servers by mutableStateOf<List<LinkServer>>(emptyList())
    var serversNote by mutableStateOf<String?>(null)
    var lpLocked by mutableStateOf(false)
    var serversLoading by mutableStateOf(false)
    var adding by mutableStateOf<Set<String>>(emptySet())

    /**
     * Linked tunnels are held under a net id derived from the server id, so added() compares rows
     * against that derived id.
     */
    fun netIdOf(serverId: String) = VpnHolding.linkedNetId(serverId)
    fun added(serverId: String) = rows.any { it.id == netIdOf(serverId) }

    fun openPicker() { picker = true; loadServers() }

    fun loadServers() {
        serversLoading = true
        Thread {
            val r = link.servers()
            // Learn the ids from the listing too, because a server linked earlier may have no
            // recorded id and would otherwise never be recognised as already present.
            if (r.ok) runCatching { core.learnServerIds(r.servers) }
            // The servers and the lock state are taken even when the call failed.
            servers = r.servers
            lpLocked = r.locked
            // When the app is locked there is no note, because the lock state is shown instead.
            // Otherwise the note holds the error, a hint for an empty list, or nothing.
            serversNote = when {
                r.locked -> null
                !r.ok -> r.error ?: "The ZalvoTix app didn't answer."
                r.servers.isEmpty() -> "The ZalvoTix app has no servers yet. Add one there first."
                else -> null
            }
            serversLoading = false
        }.start()
    }

    /** Back from unlocking the ZalvoTix app: reload the list. */
    fun onResume() { if (picker && lpLocked && !serversLoading) loadServers() }

    /**
     * Add one server. While the ZalvoTix app reports it as pending, this asks again once a
     * second, for up to 90 tries.
     */
    fun add(s: LinkServer) {
        // A server already being added is ignored, so a second tap does not start a second thread.
        synchronized(this) {
            if (s.id in adding) return
            adding = adding + s.id
        }
        Thread {
            var problem: String? = null
            try {
                var result = "It could not be added."
                // Up to 90 tries, with a one-second pause after each pending answer, so about 90
                // seconds at most. A locked answer, a failure, an added net or an answer that is
                // no longer pending each leave the loop early.
                for (i in 0 until 90) {
                    // The server's own serverId is used when present, with the listing id as the
                    // fallback.
                    val r = link.add(s.serverId ?: s.id)
                    when {
                        r.locked -> { lpLocked = true; break }
                        !r.ok -> { result = r.error ?: result; problem = result; break }
                        else -> {
                            val net = r.net
                            if (net != null) {
                                core.addLinked(net.id, r.title ?: s.name, net)
                                notice = "${s.name} added."
                                break
                            }
                            // The answer was OK but brought neither a net nor a pending flag, so
                            // it counts as a failure with the default words.
                            if (!r.pending) { problem = result; break }
                            Thread.sleep(1_000)
                        }
                    }
                    // Still pending on the last try.
                    if (i == 89) problem = "The ZalvoTix app is still setting it up. Try again in a moment."
                }
            } finally {
                // Whatever the outcome, the id is released, any problem is written to serversNote,
                // and the list is reloaded so added() can see the new row.
                synchronized(this) { adding = adding - s.id }
                problem?.let { serversNote = it }
                loadServers()
            }
        }.start()
    }

    /** One pull of everything; the blocking calls run on the IO dispatcher. */
    suspend fun refresh() {
        // Whether the ZalvoTix app can be reached decides both lpHere and whether the id
        // learning below runs.
        lpHere = withContext(Dispatchers.IO) { link.available() }
        // Once per model: a tunnel linked earlier may have no recorded id, so learn it from the
        // server list.
        if (lpHere && !askedIds) {
            askedIds = true
            withContext(Dispatchers.IO) {
                // The listing is fetched only when some linked tunnel lacks an id. runCatching
                // swallows any failure, and askedIds stays set, so this model does not try again.
                if (core.linkedLackIds()) runCatching { val hr = link.servers(); if (hr.ok) core.learnServerIds(hr.servers) }
            }
        }
        // The three reads run together off the main thread and come back as a Triple.
        val (held, need, status) = withContext(Dispatchers.IO) {
            val held = core.held()
            val need = core.needsPermission()
            // No status is asked for while the permission is still missing.
            val status = if (need) null else core.status()
            waiting = core.waiting()
            Triple(held, need, status)
        }
        rows = held
        permission = need
        lastSeen = core.lastSeen()
        // Quieter than `error`: a note, not a failure.
        core.takeQuiet()?.let { notice = it }
        autoReconnect = core.autoReconnect()
        // With no status read, because the permission is missing, stats, error and blockedBy keep
        // their previous values.
        status?.let { st ->
            stats = st.nets.associateBy { it.id }
            error = if (!st.ok) st.error else null
            blockedBy = st.blockedBy
        }
    }

    /** The refresh loop that runs while the app is on screen. */
    private var polling: Job? = null

    /** On screen: refresh now and every two seconds. */
    fun onForeground() {
        if (polling?.isActive == true) return
        polling = CoroutineScope(Dispatchers.Main).launch {
            while (true) { runCatching { refresh() }; delay(2000) }
        }
    }

    /** Off screen: stop refreshing. */
    fun onBackground() { polling?.cancel(); polling = null }

    /** Ask Android for the VPN permission; once granted, bring the tunnels in line. */
    fun allow(host: VpnHost) = host.askPermission { why ->
        if (why != null) error = why else { error = null; permission = false; runAsync { core.reconcile() } }
    }

    /** Run off the main thread: the backend work below is blocking IO. */
    fun runAsync(block: () -> Unit) {
        // Set while any block runs and lowered in the finally of the last one, even when a block
        // throws.
        synchronized(this) { running++; busy = true }
        Thread { try { block() } finally { synchronized(this) { busy = --running > 0 } } }.start()
    }

    fun toggle(h: VpnCore.Held, on: Boolean, host: VpnHost) {
        // External tunnels are not switched from here, so the call does nothing for them.
        if (h.ext != null) return
        // Turning a tunnel on while the permission is missing only asks for the permission; this
        // tap does not enable the tunnel.
        if (on && permission) { allow(host); return }
        runAsync { core.setEnabled(h.id, on) }
    }

    /** Returns null on success, or what to tell the user. */
    fun importScan(text: String?): String? {
        // A refused scan returns its words at once; a config carries its text on to the import.
        val config = when (val s = WgQrImport.read(text)) {
            is WgScan.Refused -> return s.words
            is WgScan.Config -> s
        }
        // Chooses a name that no held tunnel already uses as its title.
        val name = WgQrImport.freeName(core.held().map { it.title })
        val err = core.importConfig(name, config.text)
        // Reconciles only on success; the core's error, or null, goes back to the caller.
        if (err == null) {
            notice = "$name added."
            runAsync { core.reconcile() }
        }
        return err
    }

    fun import(name: String, text: String): String? {
        val err = core.importConfig(name, text)
        // Same path as importScan, but with a name chosen by the caller and no notice.
        if (err == null) runAsync { core.reconcile() }
        return err
    }

    fun remove(h: VpnCore.Held) = runAsync {
        // Forgetting a Mullvad config also forgets its device here, since that is the part only
        // the phone knows and which would otherwise sit on the account until revoked by hand.
        h.mullvad?.let { m -> mullvadFlow().forget(m)?.let { notice = "Removed here. $it Take this phone off your Mullvad account on mullvad.net." } }
        // Exactly one removal path runs, checked in this order: external, linked, from the app,
        // then the phone's own config.
        if (h.ext != null) core.removeExternal(h.id)
        else if (h.linked) core.removeLinked(h.id)
        else if (h.fromApp) core.forgetFromApp(h.id)
        else core.removeOwn(h.id)
    }
}
