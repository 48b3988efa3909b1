/*
 * Returns a map from relay hostname to connect time in milliseconds. It holds only the relays that
 * answered or refused within the timeouts. One daemon thread per relay writes into a concurrent
 * map. The caller's thread then joins each thread in turn, for up to 2.5 s apiece, and returns
 * whatever has been filled in.
 */
package org.zalvotix.vpn

import android.net.Network
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import org.zalvotix.vpn.core.MvProbe
import org.zalvotix.vpn.core.MvRelay

/**
 * [MvProbe] that measures relay round-trip times with one TCP connect to
 * port 443 per relay, all relays in parallel.
 *
 * Each socket is bound to the underlying network reported by [NetWatch],
 * when there is one.
 */
class MullvadProbe(private val watch: NetWatch) : MvProbe {
  override fun rtts(relays: List<MvRelay>): Map<String, Long> {
    // The network is read once, so every socket in this round uses the same one. A null value
    // leaves the sockets on default routing.
    val network = watch.underlying()
    val out = ConcurrentHashMap<String, Long>()
    val threads = relays.map { relay ->
      Thread {
        val socket = Socket()
        try {
          network?.bindSocket(socket)
          val t0 = System.nanoTime()
          try {
            socket.connect(InetSocketAddress(relay.ip, 443), 2000)
            // Integer division truncates, so 38,400,000 ns becomes 38 ms.
            val elapsedMs = (System.nanoTime() - t0) / 1_000_000
            out[relay.hostname] = elapsedMs
          } catch (e: ConnectException) {
            // A refused connection still took a round trip — count that as
            // latency too.
            if (e.message?.contains("refused", ignoreCase = true) == true) {
              out[relay.hostname] = (System.nanoTime() - t0) / 1_000_000
            }
          }
        } catch (_: Exception) {
          // Unreachable right now — leave it out.
        } finally {
          runCatching { socket.close() }
        }
      }.apply { isDaemon = true; start() }
    }
    // The joins run one after another, so a round can take longer than 2.5 s in total when several
    // threads are slow.
    threads.forEach { it.join(2500) }
    return out
  }
}
