package org.zalvotix.admin.platform

import java.io.IOException

/**
 * The app's HTTP client. A transport failure throws [IOException]; an error status does not throw
 * and comes back as a [Response] with its code and body.
 */
interface Http {
    class Response(val code: Int, val body: String)

    fun request(
        method: String,
        url: String,
        headers: Map<String, String> = emptyMap(),
        body: String = "",
        timeoutMs: Int = 15_000,
        maxBytes: Int = 1 shl 20,
        followRedirects: Boolean = false,
    ): Response

    fun get(url: String, followRedirects: Boolean = false, timeoutMs: Int = 15_000): Response =
        request("GET", url, timeoutMs = timeoutMs, followRedirects = followRedirects)

    fun post(url: String, headers: Map<String, String>, body: String): Response =
        request("POST", url, headers, body)

    /** A GET for big bodies such as the relay list: longer timeout, larger cap. */
    fun getLarge(url: String): Response =
        request("GET", url, mapOf("Accept" to "application/json"), timeoutMs = 30_000, maxBytes = 32 shl 20)
}
