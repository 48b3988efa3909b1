/*
 * The line protocol with the network engine: one JSON object per line each way. answer reads a
 * reply line; a line that does not decode is a failed answer, not an exception.
 */
package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

object EngineWire {
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    @Serializable
    private data class Request(
        val id: Int,
        val method: String,
        val nets: List<NetSpec> = emptyList(),
        val upstreams: List<String> = emptyList(),
        val role: String? = null,
    )

    /** One request line, ending in a newline. */
    fun request(id: Int, method: String, nets: List<NetSpec> = emptyList(),
                upstreams: List<String> = emptyList(), role: String? = null): String =
        json.encodeToString(Request.serializer(), Request(id, method, nets, upstreams, role)) + "\n"

    fun answer(line: String): EngineAnswer = try {
        json.decodeFromString(EngineAnswer.serializer(), line)
    } catch (e: Exception) {
        EngineAnswer(false, "The network engine gave an answer that could not be read.")
    }
}
