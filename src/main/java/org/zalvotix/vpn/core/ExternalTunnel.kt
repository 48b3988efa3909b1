/*
 * Holds a serializable WireGuard tunnel config that belongs to an outside owner app, and turns it
 * into a one-peer NetSpec. spec() adds split-DNS settings only when both a resolver and search
 * domains are set. In that case it may also widen the peer's AllowedIPs so the resolver is routed
 * through the tunnel. The net id is a hash of owner package and tunnel id, so the same pair always
 * maps to the same id.
 */
package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/**
 * Конфиг WireGuard-тоннеля стороннего приложения-владельца
 * (пакет, сертификат и подпись владельца хранятся вместе с конфигом).
 * net-id тоннеля имеет вид `ext-<12 hex>` и формируется в [netIdOf].
 */
@Serializable
class ExternalTunnel(
    val id: String,
    val ownerPackage: String,
    val ownerCert: String,
    val ownerLabel: String,
    val name: String,
    val icon: String,

    val address: String,
    val privateKey: String,

    val serverPublicKey: String,
    val presharedKey: String? = null,
    val endpoint: String,
    val allowedIps: List<String>,
    val keepalive: Int = 25,
    val mtu: Int? = null,

    val dnsServer: String? = null,
    val dnsDomains: List<String> = emptyList(),

    val approvedAt: Long = 0L,
) {
    /**
     * Recomputed on every read; having no backing field, it is not part of the serialized form.
     */
    val netId: String get() = netIdOf(ownerPackage, id)

    fun spec(): NetSpec {
        // A var so the DNS step can append a host route; `+` builds a new list and leaves
        // allowedIps untouched.
        var allowed = allowedIps
        val dns = dnsServer
            ?.takeIf { dnsDomains.isNotEmpty() }
            ?.let { server ->
                // Split-DNS: если адрес резолвера не покрыт ни одним префиксом из AllowedIPs
                // пира, добавляем его хост-маршрутом (/32 или /128), чтобы запросы шли в туннель.
                val addr = Prefix.parse(server)
                // A server address that does not parse gets no route but still gets DNS;
                // AllowedIPs entries that do not parse count as not covering it.
                if (addr != null && allowed.none { spec -> Prefix.parse(spec)?.contains(addr) == true })
                    allowed = allowed + "$server/${if (addr.v6) 128 else 32}"
                NetDnsSpec(
                    servers = listOf(server),
                    searchDomains = dnsDomains,
                )
            }
        return NetSpec(
            id = netId,
            privateKey = privateKey,
            addresses = listOf(address),
            peers = listOf(
                NetPeerSpec(
                    publicKey = serverPublicKey,
                    presharedKey = presharedKey,
                    endpoint = endpoint,
                    allowedIps = allowed,
                    keepalive = keepalive,
                ),
            ),
            mtu = mtu,
            dns = dns,
            killSwitch = false,
        )
    }

    companion object {
        /** Формирование net-id внешнего тоннеля из пакета владельца и id. */
        fun netIdOf(pkg: String, id: String): String =
            "ext-" + shortHash("$pkg/$id")

        // Две 64-битные FNV-1a-подобные суммы; в результат идут первые 12 hex-символов.
        private fun shortHash(s: String): String {
            var h1 = 0xcbf29ce484222325uL
            var h2 = 0x84222325cbf29ce4uL
            for (b in s.encodeToByteArray()) {
                // Byte.toULong sign-extends negative bytes, so the mask keeps each value in
                // 0..255.
                val v = b.toULong() and 0xffuL
                h1 = (h1 xor v) * 1099511628211uL
                // Unsigned multiplication wraps modulo 2^64, and each step mixes in the updated
                // h1.
                h2 = (h2 xor v) * 1099511628211uL + h1
            }
            // Padding keeps leading zeros, so the result is always 12 lowercase hex characters.
            return (h1.toString(16).padStart(16, '0') + h2.toString(16).padStart(16, '0')).take(12)
        }
    }
}
