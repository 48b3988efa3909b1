/*
 * Converts link requests and replies to and from JSON strings through the shared EngineWire.json
 * instance, so both directions use one configuration.
 */
package org.zalvotix.vpn.core

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Bridge JSON codec for link requests and replies; input that is null or
 * cannot be parsed yields null.
 */
object LinkWire {
    fun request(r: LinkRequest): String = EngineWire.json.encodeToString(r)
    /**
     * Any exception during decoding becomes null, not just a parse error.
     */
    fun parseRequest(s: String?): LinkRequest? =
        s?.let { try { EngineWire.json.decodeFromString<LinkRequest>(it) } catch (_: Exception) { null } }
    fun reply(r: LinkReply): String = EngineWire.json.encodeToString(r)
    fun parseReply(s: String?): LinkReply? =
        s?.let { try { EngineWire.json.decodeFromString<LinkReply>(it) } catch (_: Exception) { null } }
}
