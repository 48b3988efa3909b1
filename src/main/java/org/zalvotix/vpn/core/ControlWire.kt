/*
 * Converts ApplyRequest and ControlReply objects to and from JSON for the channel between the
 * application and the service, using EngineWire.json so both sides decode with one configuration.
 * The parse functions return null both for a null string and for any decoding exception, so
 * callers need only a null check. The of and answer functions move an EngineAnswer into a
 * ControlReply and back; ControlReply fields with no EngineAnswer counterpart keep their defaults
 * going out and are dropped coming back.
 */
package org.zalvotix.vpn.core

/**
 * JSON serializers for the interface between the application and the VPN service.
 *
 * Uses the same Json instance as [EngineWire] instead of having its own configuration.
 */
public object ControlWire {

    /** Request to the service. */
    public fun request(r: ApplyRequest): String =
        EngineWire.json.encodeToString(ApplyRequest.serializer(), r)

    /** A request from another process is untrusted; malformed input yields null. */
    public fun parseRequest(s: String?): ApplyRequest? =
        s?.let {
            // Any exception from decoding, such as malformed JSON, becomes null here instead of
            // propagating into the service.
            try {
                EngineWire.json.decodeFromString(ApplyRequest.serializer(), it)
            } catch (e: Exception) {
                null
            }
        }

    /** Response to the application. */
    public fun reply(r: ControlReply): String =
        EngineWire.json.encodeToString(ControlReply.serializer(), r)

    /** Response from the service to the application side. */
    public fun parseReply(s: String?): ControlReply? =
        s?.let {
            // As in parseRequest, a reply that fails to decode gives the same null result as a
            // null input string.
            try {
                EngineWire.json.decodeFromString(ControlReply.serializer(), it)
            } catch (e: Exception) {
                null
            }
        }

    /** Pack the service result into a ready-made response. */
    public fun of(a: EngineAnswer, permission: Boolean = false): ControlReply =
        ControlReply(a.ok, a.error, a.nets, a.blockedBy, a.otherFullTunnel, a.resolver, permission)

    /** Unpack a response on the application side back into EngineAnswer. */
    public fun answer(r: ControlReply): EngineAnswer =
        EngineAnswer(r.ok, r.error, r.nets, r.otherFullTunnel, r.resolver, r.blockedBy)
}
