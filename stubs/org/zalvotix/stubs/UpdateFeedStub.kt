/*
 * Stands in for the self-update server (production: https://updates.zalvotix.org), which can't be
 * reached here. It serves, on 127.0.0.1, the feed GET /<appId>/<kind>.json listing the releases
 * it was given for that app and kind (version, relative APK url, SHA-256 and size, newest first),
 * and the APK bytes at GET /<appId>/<kind>/<version>.apk; anything else is 404. start() sets the
 * system property librevpn.update.feed to its base URL, which UpdateSpec.phone reads.
 */
package org.zalvotix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.zalvotix.admin.update.UpdateSpec

class UpdateFeedStub private constructor(private val server: HttpServer) {
    private class Release(val appId: String, val kind: String, val version: String, val apk: ByteArray)

    private val releases = mutableListOf<Release>()

    /** Base URL, e.g. http://127.0.0.1:41234 (no trailing slash). */
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    /** APK downloads served so far. */
    @Volatile var downloads: Int = 0
        private set

    /** Publishes [version] of [appId] with these APK bytes; the same version again is replaced. */
    @Synchronized
    fun publish(appId: String, version: String, apk: ByteArray, kind: String = "phone") {
        releases.removeAll { it.appId == appId && it.kind == kind && it.version == version }
        releases += Release(appId, kind, version, apk.copyOf())
    }

    /** Takes [version] of [appId] off the feed. */
    @Synchronized
    fun withdraw(appId: String, version: String, kind: String = "phone") {
        releases.removeAll { it.appId == appId && it.kind == kind && it.version == version }
    }

    fun stop() {
        server.stop(0)
        if (System.getProperty(PROPERTY) == base) System.clearProperty(PROPERTY)
    }

    @Synchronized
    private fun of(appId: String, kind: String) =
        releases.filter { it.appId == appId && it.kind == kind }.sortedWith { a, b -> UpdateSpec.compareVersions(b.version, a.version) }

    private fun handle(x: HttpExchange) {
        x.use {
            val parts = x.requestURI.path.trim('/').split('/')
            if (x.requestMethod != "GET") return send(x, 405, "text/plain", "GET only".toByteArray())
            when {
                parts.size == 2 && parts[1].endsWith(".json") -> {
                    val appId = parts[0]
                    val kind = parts[1].removeSuffix(".json")
                    val body = of(appId, kind).joinToString(",", "{\"app\":${q(appId)},\"releases\":[", "]}") { r ->
                        "{\"version\":${q(r.version)},\"url\":${q("$kind/${r.version}.apk")}," +
                            "\"sha256\":${q(sha256(r.apk))},\"size\":${r.apk.size}}"
                    }
                    send(x, 200, "application/json", body.toByteArray())
                }
                parts.size == 3 && parts[2].endsWith(".apk") -> {
                    val r = of(parts[0], parts[1]).firstOrNull { it.version == parts[2].removeSuffix(".apk") }
                        ?: return send(x, 404, "text/plain", "no such release".toByteArray())
                    downloads++
                    send(x, 200, "application/vnd.android.package-archive", r.apk)
                }
                else -> send(x, 404, "text/plain", "not found".toByteArray())
            }
        }
    }

    private fun send(x: HttpExchange, code: Int, type: String, body: ByteArray) {
        x.responseHeaders.add("Content-Type", type)
        x.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) x.responseBody.use { it.write(body) }
    }

    companion object {
        const val PROPERTY = "librevpn.update.feed"

        /**
         * Starts the stand-in on 127.0.0.1 ([port] 0 picks a free one), publishes [releases]
         * (version to APK bytes) for [appId], and points librevpn.update.feed at it.
         */
        fun start(appId: String = "librevpn", releases: Map<String, ByteArray> = emptyMap(), port: Int = 0): UpdateFeedStub {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val stub = UpdateFeedStub(server)
            releases.forEach { (v, apk) -> stub.publish(appId, v, apk) }
            server.createContext("/") { stub.handle(it) }
            server.start()
            System.setProperty(PROPERTY, stub.base)
            return stub
        }

        private fun q(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

        private fun sha256(b: ByteArray) =
            MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    }
}
