package org.zalvotix.vpn.core

import android.content.Intent
import android.net.ConnectivityManager
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.system.Os
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.util.UUID

import kotlinx.serialization.builtins.ListSerializer

class LibreVpnService : VpnService() {

    private var proc: Process? = null
    private var control: LocalSocket? = null
    private var protector: Thread? = null
    private var tun: ParcelFileDescriptor? = null

    private var tunKey: String? = null
    private var id = 0

    private val upSince = System.currentTimeMillis() / 1000

    private var callback: ConnectivityManager.NetworkCallback? = null

    private var sentSig: String? = null

    private var engineHasTun = false

    internal var last: List<NetSpec> = emptyList()
    internal val main = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        instance = this
        watchNetwork()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_APP) return START_STICKY
        Thread {
            val secrets = AndroidSecretStore(this)
            val mine = runCatching {
                secrets.get(READY)?.let { EngineWire.json.decodeFromString(ListSerializer(NetSpec.serializer()), it) }
            }.getOrNull().orEmpty()
            val external = runCatching { ExternalTunnelStore(secrets).specs() }.getOrNull().orEmpty()
            // External tunnels replace saved networks with the same id.
            val live = (mine.filter { m -> external.none { it.id == m.id } } + external)
            if (VpnWork.mayTakeSlot(live)) apply(live) else stopSelf()
        }.start()
        return START_STICKY
    }

    override fun onRevoke() {
        shutdown()
        super.onRevoke()
    }

    override fun onDestroy() {
        main.removeCallbacksAndMessages(null)
        shutdown()
        callback?.let { runCatching { cm().unregisterNetworkCallback(it) } }
        if (instance === this) instance = null
        super.onDestroy()
    }

    private fun cm() = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun underlying(): Network? {
        val mgr = cm()
        return mgr.allNetworks.mapNotNull { net ->
            val caps = mgr.getNetworkCapabilities(net) ?: return@mapNotNull null
            net to caps
        }.filter { (_, caps) ->
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }.sortedByDescending { (_, caps) ->
            // Prefer validated networks, then unmetered ones.
            (if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 2 else 0) +
                (if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) 1 else 0)
        }.firstOrNull()?.first
    }

    private fun watchNetwork() {
        val cb = object : ConnectivityManager.NetworkCallback() {}
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        runCatching {
            cm().registerNetworkCallback(request, cb)
            callback = cb
        }
    }

    @Synchronized
    fun apply(nets: List<NetSpec>): EngineAnswer {
        last = nets
        if (nets.isEmpty()) {
            shutdown()
            stopSelf()
            return EngineAnswer(ok = true)
        }
        val ipv6 = nets.any { n -> n.addresses.any { it.contains(':') } }
        val routes = VpnRoutes.tun(nets)
        val dns = nets.any { it.dns != null }
        val mtu = nets.mapNotNull { it.mtu }.minOrNull() ?: 1420
        val key = "$ipv6|$dns|$mtu|${routes.joinToString(",")}"

        if (!ensureEngine()) return EngineAnswer(ok = false, error = "The network engine didn't start.")

        val needEstablish = tun == null || key != tunKey
        if (!needEstablish && !engineHasTun && !sendTun(tun!!)) {
            return EngineAnswer(ok = false, error = "The network engine didn't take the VPN.")
        }
        if (needEstablish) {
            prepare(this)
            val builder = Builder()
                .setSession(if (packageName == VpnControl.VPN_PKG) "LibreVPN" else "${Brand.name} networks")
                .setMtu(mtu)
                .addAddress("", 32)
            if (ipv6) builder.addAddress("", 128)
            for (route in routes) {
                val (ip, bits) = route.split(*charArrayOf())
                builder.addRoute(ip, bits.toInt())
            }
            if (dns) builder.addDnsServer("")
            // A default route keeps apps inside the tunnel.
            if (routes.none { Prefix.parse(it)?.bits == 0 }) builder.allowBypass()
            runCatching { builder.setMetered(false) }
            val fd = builder.establish() ?: run {
                val other = AndroidNetEngine.otherVpnApp(this)
                return EngineAnswer(
                    ok = false,
                    error = VpnBlock.notice(other, VpnWork.appName(packageName)),
                    blockedBy = other ?: "",
                )
            }
            if (!sendTun(fd)) {
                fd.close()
                return EngineAnswer(ok = false, error = "The network engine didn't take the VPN.")
            }
            tun?.close()
            tun = fd
            tunKey = key
        }

        return send(nets)
    }

    @Synchronized
    fun park() {
        last = emptyList()
        shutdownEngine()
        runCatching { tun?.close() }
        tun = null
        tunKey = null
    }

    fun upSince() = upSince

    @Synchronized
    fun status(): EngineAnswer {
        if (control == null) return EngineAnswer(ok = true)
        return call(EngineWire.request(++id, "status"))
    }

    internal fun send(nets: List<NetSpec>, onlyIfChanged: Boolean = false): EngineAnswer {
        if (!engineReady(nets)) {
            sentSig = null
            return EngineAnswer(ok = false, error = "The network engine isn't running.")
        }
        val bound = underlying()
        // Peer host names are resolved here, over the underlying network.
        val nets = nets.map { n ->
            n.copy(
                peers = n.peers.map { p ->
                    val ep = p.endpoint ?: return@map p
                    val host = ep.substringBeforeLast(':').trim(*charArrayOf())
                    val name = host.any { it != '.' && !it.isDigit() } && !host.contains(':')
                    if (!name) return@map p
                    val addr = runCatching {
                        val all = bound?.getAllByName(host) ?: InetAddress.getAllByName(host)
                        all.firstOrNull { it is Inet4Address } ?: all.first()
                    }.getOrNull() ?: return@map p
                    val literal = if (addr is Inet4Address) addr.hostAddress
                        else "[${addr.hostAddress}]"
                    p.copy(endpoint = "$literal:${ep.substringAfterLast(':')}")
                },
            )
        }
        val dns = bound?.let { network ->
            cm().getLinkProperties(network)?.dnsServers
                ?.filterIsInstance<Inet4Address>()
                ?.mapNotNull { it.hostAddress }
        }.orEmpty()
        val sig = EnginePlan.signature(bound?.networkHandle, EngineWire.request(0, "apply", nets, upstreams = dns))
        if (onlyIfChanged && sentSig == sig) return EngineAnswer(ok = true)
        val answer = call(EngineWire.request(++id, "apply", nets, upstreams = dns))
        sentSig = if (answer.ok) sig else null
        return answer
    }

    private fun engineReady(nets: List<NetSpec>): Boolean {
        val alive = control != null && proc?.isAlive == true
        return when (EnginePlan.next(alive, tun != null, engineHasTun, nets.isNotEmpty())) {
            EnginePlan.Step.NOTHING -> true
            EnginePlan.Step.START -> ensureEngine()
            EnginePlan.Step.START_AND_HAND_TUN -> ensureEngine() && handTun()
            EnginePlan.Step.HAND_TUN -> handTun()
        }
    }

    private fun handTun(): Boolean {
        val fd = tun ?: return true
        if (sendTun(fd)) return true
        shutdownEngine()
        return false
    }

    private fun call(line: String): EngineAnswer {
        val sock = control ?: return EngineAnswer(ok = false, error = "The network engine isn't running.")
        return try {
            sock.outputStream.write(line.toByteArray())
            sock.outputStream.flush()
            EngineWire.answer(readLine(sock.inputStream) ?: return EngineAnswer(ok = false, error = "The network engine stopped."))
        } catch (e: Exception) {
            shutdownEngine()
            EngineAnswer(ok = false, error = "The network engine stopped (${e.message}).")
        }
    }

    private fun sendTun(fd: ParcelFileDescriptor): Boolean {
        val sock = control ?: return false
        return try {
            sock.setFileDescriptorsForSend(arrayOf(fd.fileDescriptor))
            sock.outputStream.write(EngineWire.request(++id, "").toByteArray())
            sock.outputStream.flush()
            sock.setFileDescriptorsForSend(null)
            val ok = EngineWire.answer(readLine(sock.inputStream) ?: return false).ok
            if (ok) engineHasTun = true
            ok
        } catch (e: Exception) { false }
    }

    private fun ensureEngine(): Boolean {
        if (control != null && proc?.isAlive == true) return true
        shutdownEngine()

        val name = "" + UUID.randomUUID().toString().take(12)
        val bin = File(applicationInfo.nativeLibraryDir, "liblpnet.so").path
        val p = try {
            ProcessBuilder(bin, "android", "--socket-name", name)
                .redirectErrorStream(true).start()
        } catch (e: Exception) { return false }
        proc = p
        Thread { runCatching { p.inputStream.bufferedReader().forEachLine { Log.i("", it) } } }.start()

        val sock = connect(name, this, role = "protect") ?: return false
        val controlSock = connect(name, this, role = "control") ?: return false.also { sock.runCatching { close() } }
        control = controlSock

        // The engine passes its own sockets here so they can bypass the tunnel.
        protector = Thread { sock.use {
            while (true) {
                val fds = try {
                    readLine(sock.inputStream) ?: return@Thread
                    sock.ancillaryFileDescriptors
                } catch (e: Exception) { return@Thread }
                var ok = false
                fds?.forEach { fd ->
                    ok = try {
                        ParcelFileDescriptor.dup(fd).use { dup -> protect(dup.fd) }
                    } catch (e: Exception) { return@Thread }
                    runCatching { Os.close(fd) }
                }
                try {
                    sock.outputStream.write(("" + ok + "}\n").toByteArray())
                    sock.outputStream.flush()
                } catch (e: Exception) { return@Thread }
            }
        } }.apply { isDaemon = true; start() }
        return true
    }

    private fun connect(name: String, service: LibreVpnService, role: String): LocalSocket? {
        repeat(50) {
            val sock = LocalSocket()
            try {
                sock.connect(LocalSocketAddress(name, LocalSocketAddress.Namespace.ABSTRACT))
                sock.outputStream.write(EngineWire.request(0, "hello", role = role).toByteArray())
                sock.outputStream.flush()
                if (readLine(sock.inputStream) != null) return sock
                sock.close()
            } catch (e: Exception) { sock.runCatching { close() } }
            Thread.sleep(60)
        }
        return null
    }

    private fun shutdownEngine() {
        runCatching { control?.close() }
        control = null
        engineHasTun = false
        sentSig = null
        runCatching { proc?.destroy() }
        proc = null
        protector = null
    }

    @Synchronized
    private fun shutdown() {
        last = emptyList()
        shutdownEngine()
        runCatching { tun?.close() }
        tun = null
        tunKey = null
    }

    companion object {

        val ACTION_APP: String get() = Brand.data.networksAppAction()

        const val READY = "networks:ready"

        @Volatile
        var instance: LibreVpnService? = null

        @Throws(IOException::class)
        fun readLine(input: InputStream): String? {
            val out = ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                if (b < 0) return null
                if (b == '\n'.code) return out.toString(Charsets.UTF_8.name())
                out.write(b)
            }
        }
    }
}
